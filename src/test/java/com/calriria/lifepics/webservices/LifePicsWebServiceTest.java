/*
 * Exercises LifePicsWebService against the local LifePicsServer and a few ad hoc HTTP servers,
 * checking what each request hands to its LifePicsWebServiceResponse callback. Every request goes
 * through call, which passes a fresh Reply as the callback and waits until resultHandler has run,
 * so the asynchronous service reads as sequential code. Settings that steer the service (the
 * endpoint, the merchant-group and metric flags) are swapped in by settings, which wraps the
 * application's Resources around a map. Server-side effects are read back through sServer's lists,
 * and the session ID in AppPreferences is shared by the service and the tests, some of which
 * overwrite it.
 */
package com.calriria.lifepics.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.webservices.entities.Cart;
import com.calriria.lifepics.webservices.entities.Error;
import com.calriria.lifepics.webservices.entities.Order;
import com.calriria.lifepics.webservices.handlers.AddItemToCartHandler;
import com.calriria.lifepics.webservices.handlers.CartHandler;
import com.calriria.lifepics.webservices.handlers.ProductHandler;
import com.calriria.lifepics.webservices.handlers.StoreHandler;
import com.calriria.lifepics.webservices.utils.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import server.LifePicsServer;

@RunWith(RobolectricTestRunner.class)
public class LifePicsWebServiceTest {

    /**
     * Shared by every test in the class; its lists only grow, so the checks read the newest entry
     * through last rather than a fixed index.
     */
    private static LifePicsServer sServer;

    private Application mApp;
    private AppPreferences mPrefs;
    private LifePicsWebService mService;

    @BeforeClass
    public static void servers() throws Exception {
        sServer = TestSupport.startServers();
    }

    /** The application starts its partner session; every call here rests on it. */
    @Before
    public void session() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = new AppPreferences(mApp);
        TestSupport.waitFor(() -> !mPrefs.getSessionID().isEmpty());
        // The service is built only once a session ID is stored.
        mService = new LifePicsWebService(mApp);
    }

    @Test
    public void startSessionKeepsTheServersSessionAndAWrongPasswordFails() throws Exception {
        String first = mPrefs.getSessionID();
        // A new session from the right partner credentials replaces the stored ID with the newest
        // one the server issued, the last in getSessions.
        assertTrue(call(r -> mService.startSession(mApp, "7001", "front-range-demo", r)).mSuccess);
        List<String> sessions = sServer.getSessions();
        assertEquals(sessions.get(sessions.size() - 1), mPrefs.getSessionID());
        assertNotEquals(first, mPrefs.getSessionID());

        String kept = mPrefs.getSessionID();
        // A wrong password must fail without touching the ID stored by the successful call above.
        assertFalse(call(r -> mService.startSession(mApp, "7001", "guess", r)).mSuccess);
        assertEquals(kept, mPrefs.getSessionID());
    }

    @Test
    public void storesNearCoordinatesOrAPostalCodeComeNearestFirstAndErrorsGiveNone() throws Exception {
        Reply near = call(r -> mService.findNearbyStores(mApp, "39.7392", "-104.9903", "10", true, r));
        assertTrue(near.mSuccess);
        // Nearest first from the downtown coordinates within 10 miles: 2001 at 0.38, then 2002,
        // 2004, 2003 and 2005.
        assertEquals("2001,2002,2004,2003,2005", ids(near.mResult));
        Store downtown = stores(near.mResult).get(0);
        assertEquals("0.38", downtown.getDistanceFromUserLocation());
        assertEquals("Mile High Photo Downtown", downtown.getStoreName());
        assertEquals("1001", downtown.getMerchantId());
        assertEquals("1600 California St", downtown.getAddress1());

        // The postal-code overload takes no separate latitude and longitude; 80903 within 25 finds
        // only store 2006.
        assertEquals("2006", ids(call(r -> mService.findNearbyStores(mApp, "80903", "25", true, r)).mResult));

        // The server's ErrorInfo (unknown postal code, invalid session) leaves the list empty.
        Reply unknown = call(r -> mService.findNearbyStores(mApp, "99999", "25", true, r));
        // The call still reports success: an error reply from the server gives an empty list, not
        // a failure.
        assertTrue(unknown.mSuccess);
        assertEquals("", ids(unknown.mResult));
        mPrefs.setSessionID("expired");
        assertEquals("", ids(call(r -> mService.findNearbyStores(mApp, "80202", "25", true, r)).mResult));
    }

    @Test
    public void theMerchantGroupAndMetricFlagsChooseTheSearch() throws Exception {
        // The overridden Resources read this map on every getBoolean and getString call, so keys
        // put after the service is built still change its next request.
        Map<Integer, Object> settings = new HashMap<Integer, Object>();
        Context context = settings(settings);
        LifePicsWebService service = new LifePicsWebService(context);

        // The group holds merchants 1001 and 1002; 2003 (merchant 1003) is left out.
        settings.put(R.bool.lp_is_app_merchant_group, true);
        // Same coordinates and radius as the unfiltered search in the previous test, which also
        // found 2003; only the group flag differs.
        assertEquals("2001,2002,2004,2005",
                ids(call(r -> service.findNearbyStores(context, "39.7392", "-104.9903", "10", true, r)).mResult));

        // 10 km instead of 10 miles, and the distance in km.
        settings.put(R.bool.lp_is_app_merchant_group, false);
        // The group flag is set back to false just above so that only the metric flag differs from
        // the default search.
        settings.put(R.bool.lp_is_metric, true);
        Reply metric = call(r -> service.findNearbyStores(context, "80202", "10", true, r));
        assertEquals("2001,2002,2004", ids(metric.mResult));
        // The distance string follows the flag too: 1.21 here is in kilometres.
        assertEquals("1.21", stores(metric.mResult).get(0).getDistanceFromUserLocation());
    }

    @Test
    public void anOrderGoesUpAsTheCheckoutSendsIt() throws Exception {
        // Using the store nearest 80202 puts the products, the temporary user and the cart under
        // merchant 1001, location 2001.
        Store store = stores(call(r -> mService.findNearbyStores(mApp, "80202", "25", true, r)).mResult).get(0);
        assertEquals("2001", store.getLocationId());

        Reply products = call(r -> mService.getProducts(mApp, store, r));
        assertTrue(products.mSuccess);
        @SuppressWarnings("unchecked")
        List<Product> list = (List<Product>) products.mResult;
        assertEquals(5, list.size());
        // Index 1 is the 5x7, whose id 20012 the generic cart item below must end up as on the
        // server.
        Product fiveBySeven = list.get(1);
        assertEquals("20012", fiveBySeven.getProductId());
        assertEquals(7.0, fiveBySeven.getHeight(), 0);
        // compareTo is used because BigDecimal.equals also compares scale, so 0.99 and 0.990 would
        // not be equal.
        assertEquals(0, new BigDecimal("0.99").compareTo(fiveBySeven.getBasePrice()));
        assertEquals(0, new BigDecimal("0.05").compareTo(fiveBySeven.getMattePriceOffset()));
        store.setProducts(list);
        ShoppingCart.getInstance().clear();
        // The store with its products is put in the shared cart before addItemToCart; the generic
        // 5x7 item below then reaches the server as product 20012.
        ShoppingCart.getInstance().setStore(store);

        Reply user = call(r -> mService.createTemporaryUser(mApp, store, r));
        List<LifePicsServer.User> users = sServer.getUsers();
        LifePicsServer.User created = users.get(users.size() - 1);
        assertEquals(created.userId, user.mResult);
        assertEquals("1001", created.merchantId);
        // The new user's ID is stored so the upload and cart calls that follow act for this user,
        // which the image's userId check confirms.
        mPrefs.setUserID((String) user.mResult);

        // Any small bitmap will do: only the IDs the server records are checked, not the pixels.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Reply upload = call(r -> mService.uploadImage(mApp, bitmap, r));
        LifePicsServer.UploadedImage image = last(sServer.getImages());
        assertEquals(image.imageId, upload.mResult);
        assertEquals(created.userId, image.userId);

        // The 5x7 in matte, with the uploaded image: the store's matte code and the image id go up.
        SourceImage source = new SourceImage();
        source.setUploadedImageId((String) upload.mResult);
        CartItem item = new CartItem();
        item.setProduct(Product.getGenericProduct(5, 7));
        item.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE);
        item.setQuantity(2);
        item.setImages(new ArrayList<SourceImage>(Arrays.asList(source)));
        Reply cart = call(r -> mService.addItemToCart(mApp, item, r));
        LifePicsServer.CartItem added = last(sServer.getCartItems());
        assertEquals(added.cartId, cart.mResult);
        assertEquals("20012", added.productId);
        assertEquals(200122, added.finishingCode);
        assertEquals(Arrays.asList(image.imageId), added.imageIds);
        assertEquals(2, added.quantity);

        String cartId = (String) cart.mResult;
        // The last name holds an apostrophe, an ampersand and angle brackets, so the request must
        // escape them for the server to read them back unchanged.
        Reply submitted = call(r -> mService.submitOrder(mApp, cartId, "Ann", "O'Brien & <Co>", "303-555-0199", r));
        LifePicsServer.Order order = last(sServer.getOrders());
        assertEquals(order.orderNumber, ((Order) submitted.mResult).OrderNumber);
        assertEquals("O'Brien & <Co>", order.lastName);
        assertEquals("303-555-0199", order.phone);
        // Two prints of the 5x7 at 0.99 plus 0.05 matte each: 2 × (0.99 + 0.05) = 2.08.
        assertEquals(0, new BigDecimal("2.08").compareTo(order.total));

        // A second submission fails with the server's error.
        Reply refused = call(r -> mService.submitOrder(mApp, cartId, "Ann", "Lee", "303-555-0199", r));
        assertFalse(refused.mSuccess);
        // On a refused submission the result is still an Order, carrying the server's Error and no
        // order number; the same code also reaches the callback's error argument.
        Order again = (Order) refused.mResult;
        assertNull(again.OrderNumber);
        assertEquals(108, refused.mError.mCode);
        assertEquals("Cart " + cartId + " was already submitted as order " + order.orderNumber, again.Error.mMessage);
    }

    @Test
    public void retrieveNextPageGivesThePagesText() throws Exception {
        String page = "http://localhost:8766/graph/1001/photos?limit=4&offset=4&access_token=t";
        // With limit 4 and offset 4 the page starts at the fifth photo, 1001_5, and its next link
        // moves on to offset 8.
        Reply next = call(r -> mService.retrieveNextPage(mApp, page, r));
        assertTrue(next.mSuccess);
        // The page text is the assertion message, so a failure prints the whole page.
        assertTrue((String) next.mResult, ((String) next.mResult).contains("\"id\":\"1001_5\""));
        assertTrue((String) next.mResult, ((String) next.mResult).contains("offset=8"));

        // Without the access token the same page is reported to the callback as a failure, not as
        // text.
        assertFalse(call(r -> mService.retrieveNextPage(mApp, page.replace("&access_token=t", ""), r)).mSuccess);
    }

    @Test
    public void failingRequestsReachTheCallbacksAsFailures() throws Exception {
        // A hand-built store whose only product, a 4x6, has id 20011 gives the generic 4x6 item
        // below a product to match, so the cart call fails on the session.
        Store store = new Store();
        store.setMerchantId("1001");
        store.setLocationId("2001");
        Product fourBySix = Product.getGenericProduct(4, 6);
        fourBySix.setProductId("20011");
        store.setProducts(new ArrayList<Product>(Arrays.asList(fourBySix)));
        ShoppingCart.getInstance().setStore(store);
        CartItem item = new CartItem();
        item.setProduct(Product.getGenericProduct(4, 6));

        // SOAP calls with a session the server does not know get its fault.
        mPrefs.setSessionID("expired");
        assertFalse(call(r -> mService.createTemporaryUser(mApp, store, r)).mSuccess);
        assertFalse(call(r -> mService.uploadImage(mApp, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), r)).mSuccess);
        assertFalse(call(r -> mService.addItemToCart(mApp, item, r)).mSuccess);
        Reply refused = call(r -> mService.submitOrder(mApp, "1", "Ann", "Lee", "1", r));
        assertFalse(refused.mSuccess);
        Order order = (Order) refused.mResult;
        // The result is an Order even on failure, holding the server's fault: code 101 and a
        // message quoting the session sent.
        assertEquals(101, order.Error.mCode);
        assertEquals("Invalid session: 'expired'", order.Error.mMessage);

        // An endpoint the server does not serve answers 404.
        Map<Integer, Object> settings = new HashMap<Integer, Object>();
        // Only the endpoint changes; the running server answers 404 for this path, so every call
        // fails at the HTTP level.
        settings.put(R.string.lp_endpoint, sServer.getBaseUrl() + "/Missing.asmx");
        Context context = settings(settings);
        LifePicsWebService service = new LifePicsWebService(context);
        List<Reply> replies = new ArrayList<Reply>();
        // These four are checked only for failure; findNearbyStores below also hands the HTTP
        // status over as the error code.
        replies.add(call(r -> service.startSession(context, "7001", "front-range-demo", r)));
        replies.add(call(r -> service.getProducts(context, store, r)));
        replies.add(call(r -> service.submitOrder(context, "1", "Ann", "Lee", "1", r)));
        replies.add(call(r -> service.createTemporaryUser(context, store, r)));
        for (Reply reply : replies)
            assertFalse(reply.mSuccess);
        Reply stores = call(r -> service.findNearbyStores(context, "80202", "25", true, r));
        assertFalse(stores.mSuccess);
        assertEquals(404, stores.mError.mCode);
    }

    @Test
    public void repliesSplitIntoManyTextChunksKeepWholeValues() throws Exception {
        // The parser may hand an element's text over in pieces; here every character is a piece.
        StoreHandler stores = new StoreHandler();
        // A handler that kept only the last characters() piece would read MerchantID 1001 as "1";
        // the expected values prove each handler collects the pieces.
        parseInOneCharacterPieces("<GetStores><Store><MerchantID>1001</MerchantID><LocationID>2001</LocationID>"
                + "<Latitude>39.7447</Latitude><Longitude>-104.9896</Longitude></Store></GetStores>", stores);
        Store store = stores.getParsedData().get(0);
        assertEquals("1001/2001/39.7447/-104.9896", store.getMerchantId() + "/" + store.getLocationId()
                + "/" + store.getLatitude() + "/" + store.getLongitude());

        // An attribute without a group name is left out, not the whole reply.
        ProductHandler products = new ProductHandler();
        // The first Attribute has no GroupName and must be dropped while the second is kept, and
        // each &amp; must come back as a single &.
        parseInOneCharacterPieces("<GetProducts><Product><ProductID>20012</ProductID><BasePrice>10.99</BasePrice>"
                + "<Length>12</Length><PreviewImage>http://example.com/p?w=5&amp;h=7</PreviewImage>"
                + "<PreviewText>Five &amp; seven</PreviewText><Attributes><Attribute><AttributeID>77</AttributeID></Attribute>"
                + "<Attribute><AttributeID>200122</AttributeID><GroupName>Finish</GroupName><Value>Matte</Value>"
                + "<PriceOffset>0.15</PriceOffset></Attribute></Attributes></Product></GetProducts>", products);
        Product product = products.getParsedData().Products.get(0);
        // The Length element is read into the height, a double, hence 12.0.
        assertEquals("20012 10.99 12.0 http://example.com/p?w=5&h=7 Five & seven", product.getProductId() + " "
                + product.getBasePrice() + " " + product.getHeight() + " " + product.getPreviewImageUrl() + " " + product.getPreviewText());
        assertEquals(1, product.getAttributes().size());
        assertEquals(200122, product.getAttributes().get(0).Id);
        // BigDecimal.equals is scale-sensitive, so the offset must be kept as written: 0.15, not
        // 0.150.
        assertEquals(new BigDecimal("0.15"), product.getAttributes().get(0).PriceOffset);

        String cart = "<Cart><CartID>9001</CartID><CartDetail><CartItem><CartItemID>12345</CartItemID><ProductID>20012</ProductID>"
                + "<Quantity>12</Quantity><Price>10.50</Price></CartItem></CartDetail><GrandTotal>126.00</GrandTotal></Cart>";
        AddItemToCartHandler added = new AddItemToCartHandler();
        CartHandler read = new CartHandler();
        // The same cart document goes to both handlers, which must agree on every item field and
        // the grand total.
        parseInOneCharacterPieces(cart, added);
        parseInOneCharacterPieces(cart, read);
        for (Cart parsed : Arrays.asList(added.getParsedData(), read.getParsedData())) {
            com.calriria.lifepics.webservices.entities.CartItem item = parsed.CartItems.get(0);
            // 10.50 and 126.00 keep their trailing zeros; values held as doubles would print 10.5
            // and 126.0.
            assertEquals("12345 20012 12 10.50 126.00", item.ID + " " + item.ProductID + " " + item.Quantity + " " + item.Price + " " + parsed.Total);
        }
    }

    @Test
    public void aProductsReplyThatDoesNotParseFailsAndASlowOrderIsSentOnce() throws Exception {
        // Counts SubmitOrder requests arriving on the server's pool threads, hence the atomic
        // counter.
        AtomicInteger submissions = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the endpoint below.
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.createContext("/", exchange -> {
            // Every path gets a 200 whose body is not XML, so the failures come from parsing, not
            // from the status; only SubmitOrder is also held for 6 seconds.
            if (exchange.getRequestURI().getPath().endsWith("/SubmitOrder")) {
                submissions.incrementAndGet();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                }
            }
            byte[] body = "Service unavailable".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets other requests run while a SubmitOrder exchange sleeps; without an
        // executor the server handles exchanges one at a time on its own thread.
        service.setExecutor(Executors.newCachedThreadPool());
        service.start();
        try {
            Map<Integer, Object> settings = new HashMap<Integer, Object>();
            settings.put(R.string.lp_endpoint, "http://localhost:" + service.getAddress().getPort() + "/Service.asmx");
            Context context = settings(settings);
            LifePicsWebService slow = new LifePicsWebService(context);
            Store store = new Store();
            assertFalse(call(r -> slow.getProducts(context, store, r)).mSuccess);

            // The answer comes after the five seconds the app waits: the order is not sent again.
            assertFalse(call(r -> slow.submitOrder(context, "1", "Ann", "Lee", "1", r)).mSuccess);
            // The extra half second gives a second submission time to arrive before the count is
            // read; 1 means none came.
            Thread.sleep(500);
            assertEquals(1, submissions.get());
        } finally {
            // stop(0) does not wait for open exchanges, so the sleeping handler cannot hold up the
            // test.
            service.stop(0);
        }
    }

    //region Helpers

    /** Parses the document, handing the handler its text one character per characters() call. */
    private static void parseInOneCharacterPieces(String xml, final DefaultHandler handler) throws Exception {
        // Only element starts, ends and text are passed on; startDocument and endDocument never
        // reach the handler.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                handler.startElement(uri, localName, qName, attributes);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                handler.endElement(uri, localName, qName);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                for (int i = 0; i < length; i++) {
                    // Each call gets the same buffer with the start one further along and a length
                    // of 1.
                    handler.characters(ch, start + i, 1);
                }
            }
        });
    }

    /** Collects one callback. */
    private static class Reply implements LifePicsWebServiceResponse {
        /**
         * volatile because resultHandler may run on another thread while call polls mDone; mDone
         * is written last, so the other fields are visible once it reads true.
         */
        volatile boolean mDone, mSuccess;
        volatile Object mResult;
        volatile Error mError;

        @Override
        public void resultHandler(boolean isSuccess, Object result, Error error, String message) {
            // The message argument is not kept; the tests read failures through mError or the
            // result.
            mSuccess = isSuccess;
            mResult = result;
            mError = error;
            mDone = true;
        }
    }

    private static Reply call(Consumer<Reply> request) throws Exception {
        Reply reply = new Reply();
        request.accept(reply);
        // Returns only after resultHandler has set mDone.
        TestSupport.waitFor(() -> reply.mDone);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static List<Store> stores(Object result) {
        return (List<Store>) result;
    }

    private static String ids(Object result) {
        StringBuilder ids = new StringBuilder();
        for (Store store : stores(result))
            ids.append(ids.length() > 0 ? "," : "").append(store.getLocationId());
        return ids.toString();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; it is used only after a call that added an entry to the
        // server's list.
        return list.get(list.size() - 1);
    }

    /** The application, with the bools and strings in the map answered from it: other settings. */
    @SuppressWarnings("deprecation")
    private Context settings(final Map<Integer, Object> settings) {
        Resources base = mApp.getResources();
        // Built on the application's own assets, display metrics and configuration, so every
        // resource missing from the map resolves as usual.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // A key must map to a Boolean here and to a String in getString; any other type
                // throws ClassCastException.
                return settings.containsKey(id) ? (Boolean) settings.get(id) : super.getBoolean(id);
            }

            @Override
            public String getString(int id) {
                return settings.containsKey(id) ? (String) settings.get(id) : super.getString(id);
            }
        };
        // Only getResources is replaced; everything else the service asks of this context goes to
        // the application.
        return new ContextWrapper(mApp) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
    //endregion
}
