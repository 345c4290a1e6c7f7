// Stand-in for the LifePics web service and for the LoremPixel image host, which are not here.
// Plain JDK (com.sun.net.httpserver). Stores, products, postal codes and partners come from
// stubs/server/lifepics-data.txt (or the file named by the system property lifepics.data);
// sessions, users, uploads, carts and orders are kept in memory. Every reply is computed from the
// request and that data.
//   POST <endpoint>/BeginPartnerSession, /GetStores, /GetStoresMerchantGroup,
//        /GetStoresByPostalCodeDistanceMerchantMetric, /GetProducts, /SubmitOrder  (form posts)
//   POST <endpoint> with a SOAPAction header ending in CreateAccountSendEmailEmailPromo,
//        UploadFileRotate or AddItemToCart  (SOAP 1.1)
//   GET  /lorempixel/<width>/<height>/<n>  (a JPEG of that size in a colour picked from n)
// where <endpoint> is http://localhost:<port>/LifePics/Service.asmx.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class LifePicsServer {

    public static final String SERVICE_PATH = "/LifePics/Service.asmx";
    public static final String IMAGES_PATH = "/lorempixel/";

    private static LifePicsServer sRunning;

    //region Data and state
    public static class Attribute {
        public int id;
        public String value;
        public BigDecimal priceOffset;
    }

    public static class Product {
        public String productId;
        public double width, length;
        public BigDecimal basePrice;
        public List<Attribute> finishes = new ArrayList<Attribute>();
    }

    public static class Store {
        public String locationId, merchantId, merchantName, storeName, address1, city, state,
                postalCode, phone;
        public double latitude, longitude;
        public List<Product> products = new ArrayList<Product>();
    }

    public static class User {
        public String userId, sessionId, merchantId, email, firstName;
    }

    public static class UploadedImage {
        public String imageId, userId, fileName, rotate;
        public byte[] bytes;
    }

    public static class CartItem {
        public String cartId, userId, merchantId, pickupLocationId, productId;
        public int quantity;
        /** The AttributeID sent in AttributesXML, 0 when none was sent. */
        public int finishingCode;
        public List<String> imageIds;
    }

    public static class Order {
        public String orderNumber, cartId, firstName, lastName, phone, paymentMethod, partnerSourceId;
        public BigDecimal total;
    }

    private static class ServiceException extends Exception {
        final int mCode;

        ServiceException(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private final Map<String, String> mPartners = new HashMap<String, String>();
    private final Map<String, List<String>> mMerchantGroups = new HashMap<String, List<String>>();
    private final Map<String, double[]> mPostalCodes = new HashMap<String, double[]>();
    private final Map<String, Store> mStores = new LinkedHashMap<String, Store>();

    private final List<String> mSessions = new ArrayList<String>();
    private final List<User> mUsers = new ArrayList<User>();
    private final List<UploadedImage> mImages = new ArrayList<UploadedImage>();
    private final List<CartItem> mCartItems = new ArrayList<CartItem>();
    private final List<Order> mOrders = new ArrayList<Order>();
    private int mNextCartId = 1;
    //endregion

    private final HttpServer mHttpServer;

    /** Starts the server on localhost, or returns the one already running in this JVM. */
    public static synchronized LifePicsServer start(int port) throws IOException {
        if (sRunning == null) {
            sRunning = new LifePicsServer(port,
                    System.getProperty("lifepics.data", "stubs/server/lifepics-data.txt"));
        }
        return sRunning;
    }

    public static void main(String[] args) throws Exception {
        LifePicsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("LifePics stand-in at " + server.getEndpoint());
        Thread.currentThread().join();
    }

    private LifePicsServer(int port, String dataFile) throws IOException {
        loadData(dataFile);
        mHttpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mHttpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lifepics-server");
            t.setDaemon(true);
            return t;
        }));
        mHttpServer.createContext("/", this::handle);
        // Started from a daemon thread, so its dispatcher thread is a daemon too and never keeps
        // a test or the device stand-in from exiting.
        Thread starter = new Thread(mHttpServer::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        synchronized (LifePicsServer.class) {
            mHttpServer.stop(0);
            if (sRunning == this)
                sRunning = null;
        }
    }

    //region Accessors
    public int getPort() { return mHttpServer.getAddress().getPort(); }
    public String getBaseUrl() { return "http://localhost:" + getPort(); }
    public String getEndpoint() { return getBaseUrl() + SERVICE_PATH; }
    public List<Store> getStores() { return new ArrayList<Store>(mStores.values()); }
    public synchronized List<String> getSessions() { return new ArrayList<String>(mSessions); }
    public synchronized List<User> getUsers() { return new ArrayList<User>(mUsers); }
    public synchronized List<UploadedImage> getImages() { return new ArrayList<UploadedImage>(mImages); }
    public synchronized List<CartItem> getCartItems() { return new ArrayList<CartItem>(mCartItems); }
    public synchronized List<Order> getOrders() { return new ArrayList<Order>(mOrders); }
    //endregion

    private void loadData(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "partner":
                    mPartners.put(f[1], f[2]);
                    break;
                case "group":
                    mMerchantGroups.put(f[1], Arrays.asList(f[2].split(",")));
                    break;
                case "zip":
                    mPostalCodes.put(f[1], new double[] { Double.parseDouble(f[2]), Double.parseDouble(f[3]) });
                    break;
                case "store":
                    Store store = new Store();
                    store.locationId = f[1];
                    store.merchantId = f[2];
                    store.merchantName = f[3];
                    store.storeName = f[4];
                    store.address1 = f[5];
                    store.city = f[6];
                    store.state = f[7];
                    store.postalCode = f[8];
                    store.phone = f[9];
                    store.latitude = Double.parseDouble(f[10]);
                    store.longitude = Double.parseDouble(f[11]);
                    mStores.put(store.locationId, store);
                    break;
                case "product":
                    Product product = new Product();
                    product.productId = f[2];
                    product.width = Double.parseDouble(f[3]);
                    product.length = Double.parseDouble(f[4]);
                    product.basePrice = new BigDecimal(f[5]);
                    for (String finish : f[6].split(",")) {
                        String[] parts = finish.split(":");
                        Attribute attribute = new Attribute();
                        attribute.value = parts[0];
                        attribute.priceOffset = new BigDecimal(parts[1]);
                        attribute.id = Integer.parseInt(product.productId) * 10 + (parts[0].equals("Glossy") ? 1 : 2);
                        product.finishes.add(attribute);
                    }
                    mStores.get(f[1]).products.add(product);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    //region HTTP
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(IMAGES_PATH) && exchange.getRequestMethod().equals("GET")) {
                handleImage(exchange, path.substring(IMAGES_PATH.length()).split("/"));
            } else if (!path.startsWith(SERVICE_PATH)) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "text/plain", "POST only");
            } else if (path.equals(SERVICE_PATH)) {
                handleSoap(exchange);
            } else if (path.startsWith(SERVICE_PATH + "/")) {
                handleForm(exchange, path.substring(SERVICE_PATH.length() + 1));
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** width/height/n: a solid colour picked from n, so the same URL gives the same picture. */
    private void handleImage(HttpExchange exchange, String[] parts) throws IOException {
        int width, height;
        try {
            width = Integer.parseInt(parts[0]);
            height = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            width = height = 0;
        }
        if (width < 1 || height < 1 || width > 4000 || height > 4000) {
            send(exchange, 400, "text/plain", "Expected /lorempixel/<width>/<height>/<n>");
            return;
        }
        String key = parts.length > 2 ? String.join("/", Arrays.copyOfRange(parts, 2, parts.length)) : "";
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fills the whole frame with one colour whose hue comes from the hash of the path after
        // the size, so a given URL always gives the same flat picture; the LoremPixel service
        // returns a photograph of the requested size instead.
        int rgb = Color.HSBtoRGB((Math.abs(key.hashCode()) % 360) / 360f, 0.6f, 0.85f);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private void handleForm(HttpExchange exchange, String method) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><").append(method).append('>');
        try {
            synchronized (this) {
                switch (method) {
                    case "BeginPartnerSession":
                        beginPartnerSession(params, xml);
                        break;
                    case "GetStores":
                    case "GetStoresMerchantGroup":
                    case "GetStoresByPostalCodeDistanceMerchantMetric":
                        getStores(method, params, host, xml);
                        break;
                    case "GetProducts":
                        getProducts(params, xml);
                        break;
                    case "SubmitOrder":
                        submitOrder(params, xml);
                        break;
                    default:
                        send(exchange, 404, "text/plain", "Unknown method: " + method);
                        return;
                }
            }
        } catch (ServiceException e) {
            xml.append("<ErrorInfo><Error>");
            element(xml, "Code", String.valueOf(e.mCode));
            element(xml, "Description", method + " failed");
            element(xml, "Message", e.getMessage());
            xml.append("</Error></ErrorInfo>");
        }
        xml.append("</").append(method).append('>');
        send(exchange, 200, "text/xml", xml.toString());
    }

    private void handleSoap(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        String method = action.substring(action.lastIndexOf('/') + 1);
        String namespace = "";
        Map<String, String> params = new HashMap<String, String>();
        String result;
        try {
            Element request;
            try {
                Element envelope = parseXml(exchange.getRequestBody().readAllBytes());
                request = firstChild(firstChild(envelope, "Body"), null);
            } catch (Exception e) {
                throw new ServiceException(400, "Not a SOAP envelope");
            }
            namespace = request.getNamespaceURI() == null ? "" : request.getNamespaceURI();
            if (!action.equals(namespace + request.getLocalName()))
                throw new ServiceException(400, "SOAPAction '" + action + "' does not match the body " + namespace + request.getLocalName());
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element)
                    params.put(n.getLocalName(), n.getTextContent());
            }
            synchronized (this) {
                switch (method) {
                    case "CreateAccountSendEmailEmailPromo":
                        result = createAccount(params);
                        break;
                    case "UploadFileRotate":
                        result = uploadFile(params);
                        break;
                    case "AddItemToCart":
                        result = addItemToCart(params);
                        break;
                    default:
                        throw new ServiceException(400, "Unknown SOAP method: " + method);
                }
            }
        } catch (ServiceException e) {
            StringBuilder fault = new StringBuilder("<soap:Fault><faultcode>soap:Client</faultcode>");
            element(fault, "faultstring", "Error " + e.mCode + ": " + e.getMessage());
            fault.append("<detail><ErrorInfo><Error>");
            element(fault, "Code", String.valueOf(e.mCode));
            element(fault, "Message", e.getMessage());
            fault.append("</Error></ErrorInfo></detail></soap:Fault>");
            send(exchange, 500, "text/xml", soapEnvelope(fault.toString()));
            return;
        }
        // The client reads property 0 of the Result element as text, so Result wraps one element.
        StringBuilder body = new StringBuilder("<").append(method).append("Response xmlns=\"")
                .append(escape(namespace)).append("\"><").append(method).append("Result>");
        element(body, "ResultData", result);
        body.append("</").append(method).append("Result></").append(method).append("Response>");
        send(exchange, 200, "text/xml", soapEnvelope(body.toString()));
    }

    private static String soapEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }
    //endregion

    //region Form methods
    private void beginPartnerSession(Map<String, String> params, StringBuilder xml) throws ServiceException {
        String password = mPartners.get(param(params, "PartnerID"));
        if (password == null || !password.equals(param(params, "Password")))
            throw new ServiceException(100, "Unknown partner or wrong password");
        String sessionId = UUID.randomUUID().toString();
        mSessions.add(sessionId);
        element(xml, "SessionID", sessionId);
    }

    /**
     * Stores within Distance (miles, or km when IsMetric is true) of the postal code or, without
     * one, of Latitude/Longitude, nearest first; filtered by MerchantID and MerchantGroupKey when
     * those are given (the MerchantGroup method requires the key).
     */
    private void getStores(String method, Map<String, String> params, String host, StringBuilder xml) throws ServiceException {
        checkSession(params);
        double[] origin;
        String postalCode = param(params, "PostalCode");
        if (!postalCode.isEmpty()) {
            origin = mPostalCodes.get(postalCode);
            if (origin == null)
                throw new ServiceException(102, "Unknown postal code: " + postalCode);
        } else {
            try {
                origin = new double[] { Double.parseDouble(param(params, "Latitude")), Double.parseDouble(param(params, "Longitude")) };
            } catch (NumberFormatException e) {
                throw new ServiceException(103, "A postal code or latitude and longitude are required");
            }
        }
        double radius;
        try {
            radius = Double.parseDouble(param(params, "Distance"));
        } catch (NumberFormatException e) {
            throw new ServiceException(103, "Distance is not a number: " + param(params, "Distance"));
        }
        boolean metric = Boolean.parseBoolean(param(params, "IsMetric"));
        String merchantId = param(params, "MerchantID");
        String groupKey = param(params, "MerchantGroupKey");
        List<String> group = mMerchantGroups.get(groupKey);
        if (group == null && (!groupKey.isEmpty() || method.equals("GetStoresMerchantGroup")))
            throw new ServiceException(104, "Unknown merchant group: " + groupKey);

        List<Object[]> found = new ArrayList<Object[]>();
        for (Store store : mStores.values()) {
            double distance = distanceMiles(origin[0], origin[1], store.latitude, store.longitude) * (metric ? 1.609344 : 1);
            if (distance <= radius && (merchantId.isEmpty() || merchantId.equals(store.merchantId))
                    && (group == null || group.contains(store.merchantId)))
                found.add(new Object[] { distance, store });
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));

        xml.append("<Stores>");
        for (Object[] iFound : found) {
            Store store = (Store) iFound[1];
            xml.append("<Store>");
            element(xml, "MerchantLogo", host + IMAGES_PATH + "120/60/" + store.merchantId);
            element(xml, "MerchantID", store.merchantId);
            element(xml, "LocationID", store.locationId);
            element(xml, "MerchantName", store.merchantName);
            element(xml, "StoreName", store.storeName);
            element(xml, "Address1", store.address1);
            element(xml, "City", store.city);
            element(xml, "State", store.state);
            element(xml, "PostalCode", store.postalCode);
            element(xml, "Phone", store.phone);
            element(xml, "Distance", String.format(Locale.US, "%.2f", (Double) iFound[0]));
            element(xml, "Latitude", String.valueOf(store.latitude));
            element(xml, "Longitude", String.valueOf(store.longitude));
            xml.append("</Store>");
        }
        xml.append("</Stores>");
    }

    private static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** The store's print products; all are in category 1 (Prints). */
    private void getProducts(Map<String, String> params, StringBuilder xml) throws ServiceException {
        checkSession(params);
        Store store = findStore(param(params, "MerchantID"), param(params, "PickupLocationID"));
        String categoryId = param(params, "ProductCategoryID");
        xml.append("<Products>");
        if (categoryId.isEmpty() || categoryId.equals("1")) {
            for (Product product : store.products) {
                xml.append("<Product>");
                element(xml, "ProductID", product.productId);
                element(xml, "Description", String.format(Locale.US, "%.0fx%.0f Print", product.width, product.length));
                element(xml, "CategoryID", "1");
                element(xml, "CategoryName", "Prints");
                element(xml, "BasePrice", product.basePrice.toPlainString());
                element(xml, "Width", String.valueOf(product.width));
                element(xml, "Length", String.valueOf(product.length));
                element(xml, "WidthResolution", String.valueOf((int) (product.width * 300)));
                element(xml, "LengthResolution", String.valueOf((int) (product.length * 300)));
                xml.append("<Attributes>");
                for (Attribute attribute : product.finishes) {
                    xml.append("<Attribute>");
                    element(xml, "AttributeID", String.valueOf(attribute.id));
                    element(xml, "GroupName", "Finish");
                    element(xml, "DisplayName", "Finish");
                    element(xml, "Value", attribute.value);
                    element(xml, "IsDefault", String.valueOf(attribute == product.finishes.get(0)));
                    element(xml, "PriceOffset", attribute.priceOffset.toPlainString());
                    xml.append("</Attribute>");
                }
                xml.append("</Attributes></Product>");
            }
        }
        xml.append("</Products>");
    }

    /** Submits the cart once; BillingAddressXML must give FirstName, LastName and Phone. */
    private void submitOrder(Map<String, String> params, StringBuilder xml) throws ServiceException {
        checkSession(params);
        String cartId = param(params, "CartID");
        BigDecimal total = BigDecimal.ZERO;
        for (CartItem item : mCartItems) {
            if (item.cartId.equals(cartId)) {
                Product product = findProduct(mStores.get(item.pickupLocationId), item.productId);
                BigDecimal each = product.basePrice;
                for (Attribute attribute : product.finishes) {
                    if (attribute.id == item.finishingCode)
                        each = each.add(attribute.priceOffset);
                }
                total = total.add(each.multiply(BigDecimal.valueOf((long) item.quantity * item.imageIds.size())));
            }
        }
        if (total.signum() == 0)
            throw new ServiceException(108, "Unknown or empty cart: " + cartId);
        for (Order order : mOrders) {
            if (order.cartId.equals(cartId))
                throw new ServiceException(108, "Cart " + cartId + " was already submitted as order " + order.orderNumber);
        }
        if (param(params, "PaymentMethod").isEmpty())
            throw new ServiceException(111, "PaymentMethod is required");
        Order order = new Order();
        try {
            Element address = parseXml(param(params, "BillingAddressXML").getBytes(StandardCharsets.UTF_8));
            order.firstName = text(address, "FirstName");
            order.lastName = text(address, "LastName");
            order.phone = text(address, "Phone");
        } catch (Exception e) {
            throw new ServiceException(110, "BillingAddressXML does not parse");
        }
        if (order.firstName.isEmpty() || order.lastName.isEmpty() || order.phone.isEmpty())
            throw new ServiceException(110, "FirstName, LastName and Phone are required");
        order.orderNumber = String.valueOf(50001 + mOrders.size());
        order.cartId = cartId;
        order.paymentMethod = param(params, "PaymentMethod");
        order.partnerSourceId = param(params, "PartnerSourceID");
        order.total = total;
        mOrders.add(order);
        element(xml, "OrderNumber", order.orderNumber);
        element(xml, "Total", total.toPlainString());
    }
    //endregion

    //region SOAP methods
    private String createAccount(Map<String, String> params) throws ServiceException {
        String sessionId = checkSession(params);
        String merchantId = param(params, "MerchantID");
        boolean knownMerchant = false;
        for (Store store : mStores.values())
            knownMerchant |= store.merchantId.equals(merchantId);
        if (!knownMerchant)
            throw new ServiceException(104, "Unknown merchant: " + merchantId);
        String email = param(params, "EmailAddress");
        if (!email.contains("@") || param(params, "Password").isEmpty())
            throw new ServiceException(105, "An email address and a password are required");
        for (User user : mUsers) {
            if (user.email.equalsIgnoreCase(email))
                throw new ServiceException(105, "An account for " + email + " exists");
        }
        User user = new User();
        user.userId = String.valueOf(mUsers.size() + 1);
        user.sessionId = sessionId;
        user.merchantId = merchantId;
        user.email = email;
        user.firstName = param(params, "FirstName");
        mUsers.add(user);
        return "UserID=" + user.userId;
    }

    /** FileBinaryArray is Base64; FileStreamSize must be its decoded length. */
    private String uploadFile(Map<String, String> params) throws ServiceException {
        checkSession(params);
        User user = findUser(param(params, "UserID"));
        UploadedImage image = new UploadedImage();
        try {
            image.bytes = Base64.getMimeDecoder().decode(param(params, "FileBinaryArray"));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(107, "FileBinaryArray is not Base64");
        }
        if (image.bytes.length == 0 || !String.valueOf(image.bytes.length).equals(param(params, "FileStreamSize")))
            throw new ServiceException(107, "FileStreamSize " + param(params, "FileStreamSize") + " does not match the " + image.bytes.length + " bytes sent");
        image.imageId = String.valueOf(mImages.size() + 1);
        image.userId = user.userId;
        image.fileName = param(params, "Filename");
        image.rotate = param(params, "Rotate");
        mImages.add(image);
        return "ImageID=" + image.imageId;
    }

    /** A user's items go into one cart until it is submitted; that cart is for one store. */
    private String addItemToCart(Map<String, String> params) throws ServiceException {
        checkSession(params);
        User user = findUser(param(params, "UserID"));
        Store store = findStore(param(params, "MerchantID"), param(params, "PickupLocationID"));
        Product product = findProduct(store, param(params, "ProductID"));
        CartItem item = new CartItem();
        try {
            item.quantity = Integer.parseInt(param(params, "Quantity"));
        } catch (NumberFormatException e) {
            item.quantity = 0;
        }
        if (item.quantity < 1)
            throw new ServiceException(109, "Quantity must be at least 1");
        item.imageIds = new ArrayList<String>();
        List<String> attributeIds = new ArrayList<String>();
        try {
            NodeList images = parseXml(param(params, "ImagesXML").getBytes(StandardCharsets.UTF_8)).getElementsByTagName("ImageID");
            for (int i = 0; i < images.getLength(); i++)
                item.imageIds.add(images.item(i).getTextContent().trim());
            NodeList attributes = parseXml(param(params, "AttributesXML").getBytes(StandardCharsets.UTF_8)).getElementsByTagName("AttributeID");
            for (int i = 0; i < attributes.getLength(); i++)
                attributeIds.add(attributes.item(i).getTextContent().trim());
        } catch (Exception e) {
            throw new ServiceException(109, "ImagesXML or AttributesXML does not parse");
        }
        if (item.imageIds.isEmpty())
            throw new ServiceException(107, "ImagesXML names no image");
        for (String imageId : item.imageIds) {
            boolean found = false;
            for (UploadedImage image : mImages)
                found |= image.imageId.equals(imageId) && image.userId.equals(user.userId);
            if (!found)
                throw new ServiceException(107, "Unknown image: " + imageId);
        }
        if (attributeIds.size() > 1)
            throw new ServiceException(109, "Only one finish can be chosen");
        for (String attributeId : attributeIds) {
            for (Attribute attribute : product.finishes) {
                if (String.valueOf(attribute.id).equals(attributeId))
                    item.finishingCode = attribute.id;
            }
            if (item.finishingCode == 0)
                throw new ServiceException(109, "Product " + product.productId + " has no attribute " + attributeId);
        }

        item.cartId = null;
        for (CartItem other : mCartItems) {
            if (other.userId.equals(user.userId) && !isSubmitted(other.cartId)) {
                if (!other.pickupLocationId.equals(store.locationId))
                    throw new ServiceException(108, "Cart " + other.cartId + " is for store " + other.pickupLocationId);
                item.cartId = other.cartId;
            }
        }
        if (item.cartId == null)
            item.cartId = String.valueOf(mNextCartId++);
        item.userId = user.userId;
        item.merchantId = store.merchantId;
        item.pickupLocationId = store.locationId;
        item.productId = product.productId;
        mCartItems.add(item);
        return "CartID=" + item.cartId;
    }
    //endregion

    //region Helpers
    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    private String checkSession(Map<String, String> params) throws ServiceException {
        String sessionId = param(params, "SessionID");
        if (!mSessions.contains(sessionId))
            throw new ServiceException(101, "Invalid session: '" + sessionId + "'");
        return sessionId;
    }

    private User findUser(String userId) throws ServiceException {
        for (User user : mUsers) {
            if (user.userId.equals(userId))
                return user;
        }
        throw new ServiceException(105, "Unknown user: '" + userId + "'");
    }

    private Store findStore(String merchantId, String locationId) throws ServiceException {
        Store store = mStores.get(locationId);
        if (store == null || !store.merchantId.equals(merchantId))
            throw new ServiceException(104, "Unknown store: merchant '" + merchantId + "', location '" + locationId + "'");
        return store;
    }

    private static Product findProduct(Store store, String productId) throws ServiceException {
        for (Product product : store.products) {
            if (product.productId.equals(productId))
                return product;
        }
        throw new ServiceException(106, "Store " + store.locationId + " has no product '" + productId + "'");
    }

    private boolean isSubmitted(String cartId) {
        for (Order order : mOrders) {
            if (order.cartId.equals(cartId))
                return true;
        }
        return false;
    }

    private static Element parseXml(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    //endregion
}
