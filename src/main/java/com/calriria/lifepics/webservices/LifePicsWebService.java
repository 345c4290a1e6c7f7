/*
 * Wraps a remote photo-ordering web service behind callback-style methods: starting a partner
 * session, finding stores, listing products, creating a throwaway account, uploading an image,
 * adding to a cart, submitting an order and fetching a page. Form-posted calls go through a fresh
 * Volley queue and are parsed with SAX handlers. SOAP calls go through ksoap2 on a new thread
 * each, and page fetches use a loopj AsyncHttpClient. Each outcome goes to a
 * LifePicsWebServiceResponse as a success flag, a result, an Error and a message. Every call
 * except retrieveNextPage sends the session ID that startSession stores in AppPreferences, so its
 * requests carry whatever ID was last saved there.
 */
package com.calriria.lifepics.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.volley.toolbox.XmlRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.Base64;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.entities.Error;
import com.calriria.lifepics.webservices.entities.GetProducts;
import com.calriria.lifepics.webservices.entities.Order;
import com.calriria.lifepics.webservices.handlers.BeginSessionHandler;
import com.calriria.lifepics.webservices.handlers.OrderHandler;
import com.calriria.lifepics.webservices.handlers.ProductHandler;
import com.calriria.lifepics.webservices.handlers.StoreHandler;
import com.calriria.lifepics.webservices.utils.AppPreferences;
import com.calriria.lifepics.webservices.utils.Util;
import com.calriria.lifepics.webservices.utils.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import cz.msebera.android.httpclient.Header;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The service endpoint and SOAP action prefix come from string resources looked up by name, so one
 * class serves differently configured builds.
 */
public class LifePicsWebService {
    
    /**
     * Context from construction, used for resource values and the cookie store; most methods also
     * take a context of their own for endpoint lookups and request queues.
     */
    private Context mContext;
    private AppPreferences mAppPreferences;
    
    public String Message;    
    public Error Error;
    
    /**
     * The AppPreferences built here is the only place this class keeps state between calls: the
     * session ID it writes and the user ID it reads.
     */
    public LifePicsWebService(Context context) {
        this.mContext = context;
        this.mAppPreferences = new AppPreferences(context);
    }    
    
    /**
     * Method used to start a partner session and store the returned session ID
     * @param context
     * @param partnerID
     * @param partnerPassword
     * @param response
     */
    public void startSession(Context context, final String partnerID, final String partnerPassword, final LifePicsWebServiceResponse response) {

        // The same map is passed to the XmlRequest constructor and returned by the getParams
        // override below, so the form body carries exactly these two fields.
        final Map<String, String> params = new HashMap<String, String>();       
        params.put("PartnerID", partnerID);
        params.put("Password", partnerPassword);                
        
        // Each call gets its own queue. Volley delivers both listeners on the main thread, so the
        // preference write and the callback happen there.
        final RequestQueue queue = Volley.newRequestQueue(context);
        
        StringBuilder builder = new StringBuilder(getEndpoint(context));
        builder.append("/BeginPartnerSession");  
        
        XmlRequest beginSessionRequest = new XmlRequest(Request.Method.POST, builder.toString(), params,                
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String xmlString) {
        
                        try {
                           
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();
                                                        
                            XMLReader xr = sp.getXMLReader();
                            BeginSessionHandler sessionHandler = new BeginSessionHandler();
                            xr.setContentHandler(sessionHandler);                                    
                                
                            // Parsing runs over the whole string in memory; malformed XML throws
                            // and is caught below as a failure.
                            xr.parse(new InputSource(new StringReader(xmlString)));    

                            String sessionID = sessionHandler.getParsedData();
                            
                            // A null parsed ID throws on equals and ends in the catch as a
                            // failure. An empty ID is still stored and still reported as success,
                            // so callers cannot tell an empty session from a real one by the flag
                            // alone.
                            if (!sessionID.equals("")) {
                                mAppPreferences.setSessionID(sessionID);	                                    
	                        }     
                            else {
                                mAppPreferences.setSessionID("");
                            }
                            
                            if (response != null) {
                                // Success passes no result; the new ID is only reachable through
                                // AppPreferences.
                                response.resultHandler(true, null, null, null);
                            }
                        }
                        catch (Exception ex) {       
                            if (response != null) {
                                response.resultHandler(false, null, null, null);                                
                            }
                        }
                        
                        // The cache is cleared after every response even though the request itself
                        // is marked not to cache.
                        queue.getCache().clear();                                  
                    }
		        }, 
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                if (response != null) {
                            response.resultHandler(false, null, null, null);                                
                        }
		                
		                queue.getCache().clear();
		            }
		        })
		        {
		            @Override
		            public Map<String,String> getParams(){
		                return params;
		            }       
		        };
        
        beginSessionRequest.setShouldCache(false);
        // Volley waits 5000 ms, then retries once with the timeout grown by the 1.0 multiplier to
        // 10000 ms, so a dead server takes about 15 s to reach the error listener.
        beginSessionRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(beginSessionRequest);
    }
        
    
    /**
     * Method used to find nearby stores
     * Lifepics service will return all stores within a given mile radius of a postal code.
     * @param context
     * @param postalCode
     * @param radiusInMiles
     * @param pickupOnly
     * @param response
     */
    public void findNearbyStores(final Context context, final String postalCode, final String radiusInMiles,
    								final boolean pickupOnly, final LifePicsWebServiceResponse response) {

    	// Only private-label builds send a merchant ID; other builds send an empty MerchantID so
    	// the server is not narrowed to one merchant.
    	final boolean isPrivateLabelApp = mContext.getResources().getBoolean(
				ResourceUtils.getBoolean(context, "lp_is_app_private_label"));
		String merchantId = "";
		
		if (isPrivateLabelApp) {
			merchantId = mContext.getResources().getString(
					ResourceUtils.getString(context, "lp_merchant_id"));
		}                

        // Setup the request parameters
        Map<String, String> params = new HashMap<String, String>();
        // Reads whatever session ID is stored; before startSession has succeeded this is whatever
        // AppPreferences returns by default.
        params.put("SessionID", mAppPreferences.getSessionID());      
        params.put("PostalCode", postalCode);		
        params.put("Longitude", "");
        params.put("Latitude", "");
        params.put("MerchantID", merchantId);        
        // Sent as the text "true" or "false".
        params.put("PickupOnly", new Boolean(pickupOnly).toString());
        params.put("Distance", radiusInMiles);            

        // The two public overloads differ only in which location fields are blank: this one sends
        // the postal code with empty coordinates, the other sends coordinates with an empty postal
        // code.
        findNearbyStores(context, params, pickupOnly, response);
    }    
        
    
    public void findNearbyStores(final Context context, final String latitude, final String longitude, 
    					final String radiusInMiles, final boolean pickupOnly, final LifePicsWebServiceResponse response) {

    	final boolean isPrivateLabelApp = mContext.getResources().getBoolean(
				ResourceUtils.getBoolean(context, "lp_is_app_private_label"));
		String merchantId = "";
		
		if (isPrivateLabelApp) {
			merchantId = mContext.getResources().getString(
					ResourceUtils.getString(context, "lp_merchant_id"));
		}                

        // Setup the request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", mAppPreferences.getSessionID());		
        params.put("PostalCode", "");
        params.put("Longitude", longitude);
        params.put("Latitude", latitude);
        params.put("MerchantID", merchantId);
        params.put("PickupOnly", new Boolean(pickupOnly).toString());
        params.put("Distance", radiusInMiles);  
    
        findNearbyStores(context, params, pickupOnly, response);
    }
    
    /**
     * Picks the service method from two resource flags, adds their extra parameters to the
     * caller's map, posts the form and parses the reply into Store objects.
     */
    private void findNearbyStores(final Context context, final Map<String, String> parameters,
    				final boolean pickupOnly, final LifePicsWebServiceResponse response) {
    	// Set request properties
        final boolean isMerchantGroup = mContext.getResources().getBoolean(
        		ResourceUtils.getBoolean(context, "lp_is_app_merchant_group"));
        final boolean isMetric = mContext.getResources().getBoolean(
        		ResourceUtils.getBoolean(context, "lp_is_metric"));
        
        String methodPath = "/GetStores";
        // The caller's map is changed in place, so the extra keys added here travel with the same
        // map the request body returns.
        if (isMerchantGroup) {
        	methodPath = "/GetStoresMerchantGroup";
        	
        	String merchantGroupKey = mContext.getResources().getString(
        			ResourceUtils.getString(context, "lp_merchant_group_key")); 	
        	parameters.put("MerchantGroupKey", merchantGroupKey);
        }
        
        // The metric check runs second and replaces the path. With both flags set, the path
        // becomes /GetStoresByPostalCodeDistanceMerchantMetric, yet the form still carries
        // MerchantGroupKey as well as IsMetric=true.
        if (isMetric) {
            methodPath = "/GetStoresByPostalCodeDistanceMerchantMetric";        	
            parameters.put("IsMetric", new Boolean(isMetric).toString());
        }                
        
        // Build full request path
        StringBuilder builder = new StringBuilder(getEndpoint(context));
        builder.append(methodPath);
        
        final RequestQueue queue = Volley.newRequestQueue(context);
        
        Log.d("LifePics", "sending request to " + builder.toString());               
        
        StringRequest storesRequest = new StringRequest(Request.Method.POST, builder.toString(),                
	        		new Response.Listener<String>() {
			    @Override
			    public void onResponse(String xmlString) {
			
			        try {			           
			            SAXParserFactory spf = SAXParserFactory.newInstance();
			            SAXParser sp = spf.newSAXParser();
			                                        
			            XMLReader xr = sp.getXMLReader();
                        StoreHandler storeHandler = new StoreHandler();
                        // A static field, set before parsing so the handler sees it while reading
                        // stores; it keeps this value for any later StoreHandler until another
                        // call sets it.
                        StoreHandler.GLOBAL_RESTRICT_TO_PAY_AT_DEALER = pickupOnly;
                        xr.setContentHandler(storeHandler);
                        
                        xr.parse(new InputSource(new StringReader(xmlString)));          
                        
                        // On success the result argument is this List of Store; a reply with no
                        // stores gives whatever the handler holds for an empty parse.
                        List<Store> storeList = storeHandler.getParsedData(); // returns list of Store objects
                        if (response != null) {
                            response.resultHandler(true, storeList, null, null);
                        }

			        }
			        catch (Exception ex) {       
			            if (response != null) {
			                // Parse failures carry a bare Error plus the exception message, unlike
			                // the network errors below, which carry a filled Error and no message.
			                response.resultHandler(false, null, new Error(), ex.getMessage());
			            }
			        }
			            
			        queue.getCache().clear();
			    }
		        }, 
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                if (response != null) {
		                    Error eobj;
		                    
		                    if (error != null) {
		                        // Stays 0 when Volley got no HTTP response at all, such as a
		                        // timeout or no connection; a server reply of 500 gives code 500.
		                        int code = 0;
	                            if (error.networkResponse != null) {                          
                                    code = error.networkResponse.statusCode;
		                        }
		                        
		                        eobj = new Error(code, error.getMessage(), error.getLocalizedMessage());
		                        response.resultHandler(false, null, eobj, null);
		                    }
		                    else {
		                        eobj = new Error();
	                            response.resultHandler(false, null, eobj, null);
		                    }                            
		                }
		            
		                queue.getCache().clear();
		            }
		        })
		        {
		            @Override
		            public Map<String,String> getParams(){
		                return parameters;
		            }       
		        };

        storesRequest.setShouldCache(false);
        storesRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(storesRequest);
    }
    
    
	/**
	 * Method used to get the list menu of products for the merchant and
	 * pickup location of the given store.
	 * @param context
	 * @param store
	 * @param response
	 */
	public void getProducts(final Context context, final Store store, final LifePicsWebServiceResponse response) {                  		
        // Always asks for category "1", the top of the product menu, never a sub-category.
        String rootCategoryId = "1";
        
        // A null store throws here on the caller's thread, before any request is queued or any
        // callback runs.
        String selectedMerchantId = store.getMerchantId();
        String selectedPickupLocationId = store.getLocationId();        
		        
        // Setup the request parameters
        Map<String, String> params = new HashMap<String, String>();      
        params.put("SessionID", mAppPreferences.getSessionID());
        params.put("MerchantID", selectedMerchantId);
        params.put("PickupLocationID", selectedPickupLocationId); 
        params.put("ProductCategoryID", rootCategoryId);
        
        StringBuilder builder = new StringBuilder(getEndpoint(context));
        builder.append("/GetProducts");     // Build full request path
        
        final RequestQueue queue = Volley.newRequestQueue(context);
        
        StringRequest productsRequest = new StringRequest(Request.Method.POST, builder.toString(),                
	        		new Response.Listener<String>() {
            // Set per response and used only to choose between the success and failure calls
            // below.
            private List<Product> mProducts;
					    
			    @Override
			    public void onResponse(String xmlString) {
			        try {
			            SAXParserFactory spf = SAXParserFactory.newInstance();
			            SAXParser sp = spf.newSAXParser();
			                                        
			            XMLReader xr = sp.getXMLReader();
                        ProductHandler productHandler = new ProductHandler();
                        xr.setContentHandler(productHandler);
                        
                        xr.parse(new InputSource(new StringReader(xmlString)));          
                        
                        GetProducts getProducts = productHandler.getParsedData();
                        mProducts = getProducts.Products;
                        
                        // Success is reported only when the handler produced a product list. A
                        // null list or a parse exception is reported as a failure.
                        if (response != null && mProducts != null) {
                            response.resultHandler(true, mProducts, null, null);
                        } else if (response != null) {
                            response.resultHandler(false, null, new Error(), null);
                        }
			        }
			        catch (Exception ex) {       
			            // Logs the full exception locally because the callback receives only its
			            // message.
			            Log.d("LifePics", "Error", ex);
			            if (response != null) {
			                response.resultHandler(false, null, new Error(), ex.getMessage());
			            }
			        }
			            
			        queue.getCache().clear();
			    }
		        }, 
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                if (response != null) {
                            // Network errors are reported with an empty Error and no status code,
                            // unlike findNearbyStores.
                            response.resultHandler(false, null, new Error(), null);
		                }
		                
		                queue.getCache().clear();
		            }
		        })
		        {
		            @Override
		            public Map<String,String> getParams(){
		                return params;
		            }       
		        };

        productsRequest.setShouldCache(false);
        productsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        queue.add(productsRequest);
    }
	
	/**
	 * Method used to create a temporary anonymous user
	 * @param context
	 * @param store
	 * @param response
	 */
	public void createTemporaryUser(final Context context, final Store store, final LifePicsWebServiceResponse response) {
        (new Thread(new Runnable() {
            // The SOAP transport call blocks, so it runs on a new thread, and the response
            // callback is invoked on that background thread rather than the main thread.
            public void run() {
                // The action is the configured prefix joined directly to the method name with no
                // separator, so any separator has to be part of the prefix resource.
                String CreateAccountSoapAction = getSoapAction(context) + "CreateAccountSendEmailEmailPromo";
                String CreateAccountMethodName = "CreateAccountSendEmailEmailPromo";                
                String CreateAccountUrl = getEndpoint(context);
                
                // Create these values for temporary user account
                final String tempEmail = String.format("LPF-Android-%s@temp-accounts.example", UUID.randomUUID().toString());
                // The first six characters of a UUID string are hex digits, so the password is six
                // lowercase hex characters.
                final String tempPassword = UUID.randomUUID().toString().substring(0, 6);
        		
				try {
        			// The configured action prefix is also used as the namespace of the SOAP
        			// method element.
        			final SoapObject request = new SoapObject(getSoapAction(context), CreateAccountMethodName);
        			        			
        			PropertyInfo mSessionID = new PropertyInfo();
        			mSessionID.setName("SessionID");
        			mSessionID.setValue(mAppPreferences.getSessionID());	
        			request.addProperty(mSessionID);

        			PropertyInfo mPartnerSourceID = new PropertyInfo();
        			mPartnerSourceID.setName("PartnerSourceID");	
        			mPartnerSourceID.setValue(mContext.getString(
        					ResourceUtils.getString(context, "lp_partner_source_id")));
        			request.addProperty(mPartnerSourceID);
        			
        			PropertyInfo mMerchantID = new PropertyInfo();
        			mMerchantID.setName("MerchantID");	
        			mMerchantID.setValue(store.getMerchantId());
        			request.addProperty(mMerchantID);	
        			
        			PropertyInfo mEmailAddress = new PropertyInfo();
        			mEmailAddress.setName("EmailAddress");	
        			mEmailAddress.setValue(tempEmail);
        			request.addProperty(mEmailAddress);
        			
        			PropertyInfo mPassword = new PropertyInfo();
        			mPassword.setName("Password");	
        			mPassword.setValue(tempPassword);
        			request.addProperty(mPassword);
        			
        			PropertyInfo mSendEmail = new PropertyInfo();
        			mSendEmail.setName("SendEmail");	
        			mSendEmail.setValue("false");
        			request.addProperty(mSendEmail);
        			
        			PropertyInfo mFirstName = new PropertyInfo();
        			mFirstName.setName("FirstName");	
        			mFirstName.setValue("Robo");
        			request.addProperty(mFirstName);
        			
        			PropertyInfo mAllowEmailPromos = new PropertyInfo();
        			mAllowEmailPromos.setName("AllowEmailPromos");	
        			mAllowEmailPromos.setValue("false");
        			request.addProperty(mAllowEmailPromos);        			        			
        			
        			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);        			
        			// Sets ksoap2 to the encoding conventions of .NET SOAP services for the
        			// parameters below.
        			envelope.dotNet = true;
        			envelope.setOutputSoapObject(request);
        			final HttpTransportSE androidHttpTransport = new HttpTransportSE(CreateAccountUrl);
        						        			
					androidHttpTransport.call(CreateAccountSoapAction, envelope);
					
					// The first property of the response holds a text payload from which Util
					// pulls the user ID.
					SoapObject result= (SoapObject)envelope.getResponse();				
					String res = result.getProperty(0).toString();
					
					// The ID is handed to the callback only; nothing here stores it in
					// AppPreferences, where uploadImage and addItemToCart look for it.
					String userID = Util.ExtractUserID(res);
					
					if (response != null) {
					    response.resultHandler(true, userID, null, null);
					}
                }
                catch (Exception e) {
                    if (response != null) {
                        // Any failure, from building the request to a transport or cast error,
                        // gives an empty Error and no message, so the cause is lost.
                        response.resultHandler(false, null, new Error(), null);
                    }
                }
            }
        })).start(); 
	}
		
	/**
	 * Compresses the bitmap to JPEG, sends it as base64 in a SOAP call on a new thread, and passes
	 * the image ID pulled from the reply to the callback on that thread.
	 */
	public void uploadImage(final Context context, final Bitmap bitmap, final LifePicsWebServiceResponse response) {
        (new Thread(new Runnable() {
            public void run() {
                String uploadImageSoapAction = getSoapAction(context) + "UploadFileRotate";
                String uploadImageMethodName = "UploadFileRotate";
                String uploadImageUrl = getEndpoint(context);
                                                
				try {
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    // Quality 100 keeps the most detail but makes the largest file, and the whole
				    // file plus its base64 copy are held in memory at once.
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				    
				    byte[] data = stream.toByteArray();
				    String base64 = Base64.encodeBytes(data);
				    
        			final SoapObject request = new SoapObject(getSoapAction(context), uploadImageMethodName);
        			        			
        			PropertyInfo mSessionID = new PropertyInfo();
        			mSessionID.setName("SessionID");
        			mSessionID.setValue(mAppPreferences.getSessionID());	
        			request.addProperty(mSessionID);
        			
        			PropertyInfo mPartnerSourceID = new PropertyInfo();
        			mPartnerSourceID.setName("PartnerSourceID");	
        			mPartnerSourceID.setValue(mContext.getString(
        					ResourceUtils.getString(context, "lp_partner_source_id")));
        			request.addProperty(mPartnerSourceID);
        			
        			PropertyInfo mUserID = new PropertyInfo();
        			mUserID.setName("UserID");
        			// Sends the user ID last stored in AppPreferences, not one passed in.
        			mUserID.setValue(mAppPreferences.getUserID());
        			request.addProperty(mUserID);
        			
        			PropertyInfo mFileBinaryArray = new PropertyInfo();
        			mFileBinaryArray.setName("FileBinaryArray");
        			mFileBinaryArray.setValue(base64);
        			request.addProperty(mFileBinaryArray);
        			
        			PropertyInfo mFileStreamSize = new PropertyInfo();
        			mFileStreamSize.setName("FileStreamSize");
        			// The raw JPEG byte count, not the base64 length: a 3000-byte JPEG gives
        			// FileStreamSize 3000 while its base64 text is about 4000 characters.
        			mFileStreamSize.setValue(new Integer(data.length));
        			request.addProperty(mFileStreamSize);
        			
        			PropertyInfo mRotate = new PropertyInfo();
        			mRotate.setName("Rotate");
        			// Sent as the text "0", so the server is asked for no rotation.
        			mRotate.setValue("0");
        			request.addProperty(mRotate);
        			
        			Calendar c = Calendar.getInstance();
        			// Calendar.MONTH counts from 0, so an upload on the fifth day of the third
        			// month gets a name ending in "-3-5.jpg" once 1 is added. Every upload on the
        			// same day gets the same file name.
        			String fileName = Integer.toString(c.get(Calendar.YEAR)) + "-" + Integer.toString(c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + ".jpg";
        			
        			PropertyInfo mFileName = new PropertyInfo();
        			mFileName.setName("Filename");
        			mFileName.setValue(fileName);        			
        			request.addProperty(mFileName);
        			
        			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);        			
        			envelope.dotNet = true;
        			envelope.setOutputSoapObject(request);
        			final HttpTransportSE androidHttpTransport = new HttpTransportSE(uploadImageUrl);
        						        			
					androidHttpTransport.call(uploadImageSoapAction, envelope);
					
					SoapObject result= (SoapObject)envelope.getResponse();				
					String res = result.getProperty(0).toString();

                    // The result argument is the image ID text extracted from the reply.
                    String imageID = Util.ExtractImageID(res);
                    
                    if (response != null) {
                        response.resultHandler(true, imageID, null, null);
                    }
                }
                catch (Exception e) {
                    if (response != null) {
                        response.resultHandler(false, null, new Error(), null);
                    }
                }
            }
        })).start(); 
	}
	
	
	/**
	 * Adds the cart item to the server cart of the current store
	 * @param context
	 * @param cartItem
	 * @param response
	 */
	public void addItemToCart(final Context context, final CartItem cartItem, final LifePicsWebServiceResponse response) {
	    
	    // The store comes from the shared cart rather than a parameter, so the item is added for
	    // whichever store the cart holds when this is called.
	    final ShoppingCart cart = ShoppingCart.getInstance();
        final Store store = cart.getStore();
        final Product product = store.getMatchingProduct(cartItem.getProduct());
        // Attributes XML is built on the caller's thread before the worker starts, while the
        // images XML is built inside the worker.
        final String attributes = new XMLParser(mContext).BuildAttributesXML(cartItem, store);
        
        (new Thread(new Runnable() {
            public void run() {
                String addItemToCartSoapAction = getSoapAction(context) + "AddItemToCart";
                String addItemToCartMethodName = "AddItemToCart";
                String addItemToCartUrl = getEndpoint(context);
                
				try {
        			final SoapObject request = new SoapObject(getSoapAction(context), addItemToCartMethodName);
        			        			
        			PropertyInfo mSessionID = new PropertyInfo();
        			mSessionID.setName("SessionID");
        			mSessionID.setValue(mAppPreferences.getSessionID());	
        			request.addProperty(mSessionID);
        			
        			PropertyInfo mPartnerSourceID = new PropertyInfo();
        			mPartnerSourceID.setName("PartnerSourceID");	
        			mPartnerSourceID.setValue(mContext.getString(
        					ResourceUtils.getString(context, "lp_partner_source_id")));
        			request.addProperty(mPartnerSourceID);
        			
        			PropertyInfo mUserID = new PropertyInfo();
        			mUserID.setName("UserID");
        			mUserID.setValue(mAppPreferences.getUserID());
        			request.addProperty(mUserID);

        			PropertyInfo mMerchantID = new PropertyInfo();
        			mMerchantID.setName("MerchantID");
        			// MerchantID and PickupLocationID both come from the cart's store, so they
        			// always name the same store.
        			mMerchantID.setValue(store.getMerchantId());
        			request.addProperty(mMerchantID);
        			
        			PropertyInfo mImagesXML = new PropertyInfo();
        			mImagesXML.setName("ImagesXML");
        			mImagesXML.setValue(new XMLParser(mContext).BuildImagesXML(cartItem));
        			request.addProperty(mImagesXML);
        			
        			PropertyInfo mAttributesXML = new PropertyInfo();
        			mAttributesXML.setName("AttributesXML");
        			mAttributesXML.setValue(attributes);
        			request.addProperty(mAttributesXML);
        			
        			PropertyInfo mProductID = new PropertyInfo();
        			mProductID.setName("ProductID");
        			// If no matching product was found, a null product would throw here inside the
        			// try and be reported through the failure callback.
        			mProductID.setValue(product.getProductId());
        			request.addProperty(mProductID);
        			
        			PropertyInfo mQuantity = new PropertyInfo();
        			mQuantity.setName("Quantity");
        			// Quantity is sent as its decimal text, such as "2".
        			mQuantity.setValue(String.valueOf(cartItem.getQuantity()));
        			request.addProperty(mQuantity);
        			
        			PropertyInfo mPickupLocationID = new PropertyInfo();
        			mPickupLocationID.setName("PickupLocationID");
        			mPickupLocationID.setValue(store.getLocationId());
        			request.addProperty(mPickupLocationID);
        			
        			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);        			
        			envelope.dotNet = true;
        			envelope.setOutputSoapObject(request);
        			final HttpTransportSE androidHttpTransport = new HttpTransportSE(addItemToCartUrl);
        						        			
					androidHttpTransport.call(addItemToCartSoapAction, envelope);
					
					SoapObject result= (SoapObject)envelope.getResponse();				
					String res = result.getProperty(0).toString();
					
					// The result argument is the cart ID text extracted from the reply, which
					// callers need to pass to submitOrder.
					String cartID = Util.ExtractCartID(res);
					
					if (response != null) {
					    response.resultHandler(true, cartID, null, null);
					}
                }
                catch (Exception e) {
                    if (response != null) {
                        response.resultHandler(false, null, new Error(), null);
                    }
                }
            }
        })).start();        
	}
		
	public void submitOrder(final Context context, final String cartID, final String firstName, 
							final String lastName, final String phoneNumber, 
							final LifePicsWebServiceResponse response) {
        
		// The name and phone are packed into one XML string sent as a single form field.
		String billingAddressXML = new XMLParser(context).BuildContactXML(firstName, lastName, phoneNumber);                
        
        // Setup the request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", mAppPreferences.getSessionID());            
        params.put("CartID", cartID);
        params.put("PartnerSourceID", 
                mContext.getString(ResourceUtils.getString(context, "lp_partner_source_id")));
        params.put("BillingAddressXML", billingAddressXML);
        // The payment method is always this fixed value; nothing here sends card details.
        params.put("PaymentMethod", "PAD");                                                                                                                             
                                
        // Build full request path
        StringBuilder builder = new StringBuilder(getEndpoint(context));
        builder.append("/SubmitOrder");  
                
        final RequestQueue queue = Volley.newRequestQueue(context);
                
        XmlRequest submitOrderRequest = new XmlRequest(Request.Method.POST, builder.toString(), params,                
                new Response.Listener<String>() {
            private List<Product> mProducts;
                    
            @Override
            public void onResponse(String xmlString) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                                                        
                    XMLReader xr = sp.getXMLReader();
                    OrderHandler orderHandler = new OrderHandler();
                    xr.setContentHandler(orderHandler);
                        
                    xr.parse(new InputSource(new StringReader(xmlString)));          
                        
                    Order order = orderHandler.getParsedData();
                        
                    // An order the server refused carries its error and is reported as a failure.
                    if (response != null) {
                        // The parsed Order is passed as the result in both cases, so callers can
                        // read it even when the flag is false.
                        response.resultHandler(order.Error == null, order, order.Error, null);
                    }
                }
                catch (Exception ex) {       
                    if (response != null) {
                        // Parse failures give an empty Error with no message, losing the exception
                        // text.
                        response.resultHandler(false, null, new Error(), null);
                    }
                }
                    
                queue.getCache().clear();
            }
                }, 
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (response != null) {
                            response.resultHandler(false, null, new Error(), null);
                        }
                    
                        queue.getCache().clear();
                    }
                })
                {
                    @Override
                    public Map<String,String> getParams(){
                        return params;
                    }       
                };
        
                submitOrderRequest.setShouldCache(false);
                // Never retried: a retry after a slow answer would submit the order again.
                submitOrderRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                queue.add(submitOrderRequest);
	}
	
	
    /**
     * Downloads the given page and passes its text to the response
     * @param context
     * @param nextPageUrl
     * @param response
     */
	public void retrieveNextPage(Context context, String nextPageUrl, final LifePicsWebServiceResponse response) {
	    // A new client per call, but the cookie store it uses persists, so cookies from earlier
	    // fetches are sent along.
	    AsyncHttpClient client = createClient();
	    client.get(context, nextPageUrl, null, new AsyncHttpResponseHandler() {
	        @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                
	            try {
                    // Decodes with the platform default charset. A null body throws here and is
                    // reported as a failure.
                    String xmlString = new String(responseBody);
                        
                    if (response != null) {
                        response.resultHandler(true, xmlString, null, null); 
                    }
                
                }
                catch (Exception e) {
                    if (response != null) {
                        response.resultHandler(false, null, null, null);    
                    }
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (response != null) {
                    // The status code and body are dropped; callers get only a false flag with no
                    // Error.
                    response.resultHandler(false, null, null, null);    
                }
            }
	    });
	}
	
	
    private AsyncHttpClient createClient() {
        // The application context keeps the cookie store from holding on to an activity; loopj's
        // PersistentCookieStore saves cookies in shared preferences so they outlive the process.
        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext.getApplicationContext());
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
        // Ten seconds, longer than the 5000 ms first attempt the Volley requests use.
        client.setTimeout(10000);
               
        return client;
    }

    
    /**
     * Looked up by resource name on every call, so a missing lp_endpoint resource fails at request
     * time rather than at construction.
     */
    private String getEndpoint(Context context) {
        return context.getString(
        		ResourceUtils.getString(context, "lp_endpoint"));
    }
    
    private String getSoapAction(Context context) {
        return context.getString(
        		ResourceUtils.getString(context, "lp_soap_action"));
    }
    
    /**
     * Volley.newRequestQueue backs each queue with a disk cache in the same app cache directory,
     * so clearing a fresh queue's cache also empties what the per-call queues wrote there.
     */
    public void clear(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.getCache().clear();
    }
}
