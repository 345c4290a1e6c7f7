/*
 * Drives ContactInfoActivity under Robolectric with the server from TestSupport, checking what the
 * screen shows for a prepared cart and what reaches the server when an order is sent. cart() runs
 * before every test: it resets the image source factory, fetches store 2001 and its products, and
 * fills the ShoppingCart singleton. The tests then type contact details and call submit(). That
 * method chooses a real or test order, steps the main looper and collects the progress texts shown
 * along the way.
 */
package com.calriria.lifepics.contactinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.locations.PickupLocationsActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.CartItem.CartItemFinish;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSource.SourceType;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.model.sources.seeded.LoremPixelImageDataSource;
import com.calriria.lifepics.order.OrderCompletedActivity;
import com.calriria.lifepics.webservices.LifePicsWebService;
import com.calriria.lifepics.webservices.utils.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import server.LifePicsServer;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

    /**
     * Set once for the class. Its recorded users, images, cart items and orders build up across
     * tests, so each test compares counts taken before it acts.
     */
    private static LifePicsServer sServer;
    /**
     * Seeded images in fetch order. item() indexes into this list, so at least three images must
     * have arrived before the items are built.
     */
    private List<SourceImage> mImages = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        sServer = TestSupport.startServers();
    }

    /**
     * The cart: store 2001 as the server lists it, with its products; 4x6 glossy x2 of photos 1, 2
     * and 5x7 matte x1 of photos 2, 3 from the LoremPixel source, photo 2 picked again in a second
     * pass (another object, equal to the first).
     */
    @Before
    public void cart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Polls until the application has stored a session ID, so the web service calls below run
        // with one. The failing-step test swaps this ID out.
        TestSupport.waitFor(() -> !new AppPreferences(app).getSessionID().isEmpty());
        // A fresh factory, so its seeded source is built over the LoremPixel data source.
        Field factory = ImageSourceFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Clears the static singleton so getInstance() builds a new factory. The first argument is
        // ignored because the field is static.
        factory.set(null, null);
        ImageSourceFactory.getInstance().setSeededImageDataSource(new LoremPixelImageDataSource(app));
        ImageSource seeded = ImageSourceFactory.getInstance().getImageSourceForSource(app, SourceType.SOURCE_TYPE_SEEDED);
        // No wait follows, and item() reads mImages right away, so this fetch must have delivered
        // its images through the callback before it returns.
        seeded.fetchNextImagesForFolder(null, null, true, (folder, images, error) -> mImages.addAll(images));

        List<Store> stores = new ArrayList<>();
        LifePicsWebService service = new LifePicsWebService(app);
        service.findNearbyStores(app, "80202", "25", true, (ok, result, error, message) -> stores.addAll((List<Store>) result));
        TestSupport.waitFor(() -> !stores.isEmpty());
        Store store = stores.get(0);
        assertEquals("2001", store.getLocationId());
        service.getProducts(app, store, (ok, result, error, message) -> store.setProducts((List<Product>) result));
        TestSupport.waitFor(() -> !store.getProducts().isEmpty());

        // The singleton cart keeps its store and items across tests, so it is emptied first.
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().setStore(store);
        // The first item is 4x6 glossy, quantity 2, with photos 0 and 1. The second is 5x7 matte,
        // quantity 1, with photos 1 and 2. That gives 2 × 2 = 4 prints and 1 × 2 = 2 prints.
        ShoppingCart.getInstance().getCart().addCartItems(Arrays.asList(
                item(4, 6, 2, CartItemFinish.CART_ITEM_FINISH_GLOSSY, 0, 1),
                item(5, 7, 1, CartItemFinish.CART_ITEM_FINISH_MATTE, 1, 2)));
        List<SourceImage> again = new ArrayList<>();
        seeded.fetchNextImagesForFolder(null, null, true, (folder, images, error) -> again.addAll(images));
        // Puts the second fetch's photo 1 into the second item; it is a different object equal to
        // mImages.get(1). The real-order test expects three uploads and one shared ID, so equal
        // images must be uploaded once.
        ShoppingCart.getInstance().getCart().getCartItems().get(1).getImages().set(0, again.get(1));
    }

    /**
     * Builds a cart item of the generic product for the given print size. The trailing ints are
     * indexes into mImages and are added in the order given.
     */
    private CartItem item(double width, double height, int quantity, CartItemFinish finish, int... images) {
        CartItem item = new CartItem();
        item.setProduct(Product.getGenericProduct(width, height));
        item.setQuantity(quantity);
        item.setFinish(finish);
        for (int i : images) {
            item.getImages().add(mImages.get(i));
        }
        return item;
    }

    private static String text(ContactInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void fill(ContactInfoActivity activity, String first, String last, String phone) {
        ((EditText) activity.findViewById(R.id.lp_edit_first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.lp_edit_last_name)).setText(last);
        // The phone is cleared and then typed one character at a time, so the field's formatting
        // reacts to each keystroke as it does when typing.
        EditText field = (EditText) activity.findViewById(R.id.lp_edit_phone_number);
        field.setText("");
        for (char c : phone.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Null unless the latest dialog is a ProgressDialog that is still showing. So null means no
     * progress is visible, including before the first one appears.
     */
    private static String progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing()
                ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
    }

    /**
     * Submits, picks real or test order, and runs the main looper one task at a time until the
     * progress is hidden again; returns each progress text shown on the way, then null.
     */
    private static List<String> submit(ContactInfoActivity activity, int orderButton) throws Exception {
        // Submit opens the choice dialog checked below. The tests use BUTTON_POSITIVE for a real
        // order and BUTTON_NEUTRAL for a test order.
        TestSupport.click(activity, R.id.lp_btn_submit);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send a real order to the store, or a test order?", shadowOf(choice).getMessage().toString());
        choice.getButton(orderButton).performClick();
        List<String> texts = new ArrayList<>();
        // Ten seconds in nanoseconds. If the progress never shows or never hides, the assertion
        // below fails instead of looping forever.
        long end = System.nanoTime() + 10_000_000_000L;
        // Ends once something was recorded and the last entry is null, meaning the progress
        // appeared and then went away.
        while (texts.isEmpty() || texts.get(texts.size() - 1) != null) {
            assertTrue("progress still showing", System.nanoTime() < end);
            String text = progress();
            // Nulls before any progress are skipped, and a repeated text is kept once. Polls
            // seeing Connecting…, Connecting…, Uploading images…, then nothing give [Connecting…,
            // Uploading images…, null].
            if (text == null ? !texts.isEmpty() : texts.isEmpty() || !text.equals(texts.get(texts.size() - 1))) {
                texts.add(text);
            }
            // With nothing queued, sleep so work off the main looper can post its result.
            // Otherwise run a single task, so each progress text can be seen before the next task
            // replaces it.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return texts;
    }

    @Test
    public void aRealOrderIsUploadedSubmittedAndCompleted() throws Exception {
        int users = sServer.getUsers().size(), images = sServer.getImages().size(),
                items = sServer.getCartItems().size(), orders = sServer.getOrders().size();
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        // Counts cart items, not prints. The price is 4 × 0.29 = 1.16 plus 2 × (0.99 + 0.05) =
        // 2.08, which makes 3.24.
        assertEquals("Items in your cart: 2", text(activity, R.id.lp_txt_detailed_description));
        // 4 prints at 0.29 and 2 at 0.99 + 0.05 matte.
        assertEquals("$3.24", text(activity, R.id.lp_txt_price));
        assertEquals("Mile High Photo Downtown", text(activity, R.id.lp_txt_name));

        fill(activity, "Ann", "Lee", "3035550123");
        assertEquals(Arrays.asList("Connecting…", "Uploading images…", "Submitting order…", null),
                submit(activity, DialogInterface.BUTTON_POSITIVE));
        // The progress ends only once the submission has answered.
        assertNotNull(shadowOf(activity).peekNextStartedActivity());

        // One user is added per real order. Its ID is the owner expected on every uploaded image.
        assertEquals(users + 1, sServer.getUsers().size());
        String userId = sServer.getUsers().get(users).userId;
        // The cart holds four photo places but only three photos, as photo 1 is in both items.
        // Each distinct photo goes up once.
        assertEquals(images + 3, sServer.getImages().size());
        // Each distinct photo went up once, full size, for the new user.
        for (SourceImage source : mImages.subList(0, 3)) {
            LifePicsServer.UploadedImage image = sServer.getImages().stream()
                    .filter(i -> i.imageId.equals(source.getUploadedImageId())).findFirst().get();
            assertEquals(userId, image.userId);
            LocalDate today = LocalDate.now();
            // Year, month and day without zero padding, as the int getters return them.
            assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + ".jpg", image.fileName);
            BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(image.bytes));
            // Decodes the uploaded bytes and compares the image size with the source's full size.
            assertEquals(source.getFullImageWidth() + "x" + source.getFullImageHeight(), jpeg.getWidth() + "x" + jpeg.getHeight());
        }
        assertEquals(items + 2, sServer.getCartItems().size());
        // The two entries this order added, in any order. Each is told apart by its product ID,
        // 20011 for the 4x6 item.
        for (LifePicsServer.CartItem item : sServer.getCartItems().subList(items, items + 2)) {
            boolean prints4x6 = item.productId.equals("20011");
            assertEquals(prints4x6 ? 2 : 1, item.quantity);
            assertEquals(prints4x6 ? 200111 : 200122, item.finishingCode);
            // The 5x7 item expects mImages.get(1)'s ID even though it holds the equal copy, so
            // both items carry one ID for photo 1.
            int first = prints4x6 ? 0 : 1;
            assertEquals(Arrays.asList(mImages.get(first).getUploadedImageId(), mImages.get(first + 1).getUploadedImageId()),
                    item.imageIds);
        }
        assertEquals(orders + 1, sServer.getOrders().size());
        LifePicsServer.Order order = sServer.getOrders().get(orders);
        assertEquals(sServer.getCartItems().get(items).cartId, order.cartId);
        assertEquals("Ann Lee (303)555-0123", order.firstName + " " + order.lastName + " " + order.phone);

        // The activity finishes only after starting the completed screen. That screen's intent
        // carries enough for it to name the pickup store.
        assertTrue(activity.isFinishing());
        Intent completed = TestSupport.nextStarted(activity);
        assertEquals(OrderCompletedActivity.class.getName(), completed.getComponent().getClassName());
        OrderCompletedActivity done = Robolectric.buildActivity(OrderCompletedActivity.class, completed).setup().get();
        assertEquals("Your order is in! Pick up your prints at Mile High Photo, 1600 CALIFORNIA ST, DENVER, CO.",
                ((TextView) done.findViewById(R.id.lp_txt_pickup_description)).getText().toString());
    }

    @Test
    public void aTestOrderIsUploadedButNotSubmitted() throws Exception {
        int items = sServer.getCartItems().size(), orders = sServer.getOrders().size();
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        fill(activity, "Ann", "Lee", "3035550123");
        submit(activity, DialogInterface.BUTTON_NEUTRAL);
        // The test order may start the next screen after the progress hides, so poll for it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(items + 2, sServer.getCartItems().size());
        assertEquals(orders, sServer.getOrders().size());
        assertTrue(activity.isFinishing());
        assertEquals(OrderCompletedActivity.class.getName(),
                TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void missingFieldsAreNamedThePhoneIsFormattedAndTheStoreCanBeChanged() {
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        // Each click reports only the first empty field, checked in the order first name, last
        // name, phone.
        TestSupport.click(activity, R.id.lp_btn_submit);
        assertEquals("Please enter your first name.", alertMessage());
        fill(activity, "Ann", "", "");
        TestSupport.click(activity, R.id.lp_btn_submit);
        assertEquals("Please enter your last name.", alertMessage());
        fill(activity, "Ann", "Lee", "");
        TestSupport.click(activity, R.id.lp_btn_submit);
        assertEquals("Please enter your phone number.", alertMessage());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        fill(activity, "Ann", "Lee", "30355501");
        EditText phone = (EditText) activity.findViewById(R.id.lp_edit_phone_number);
        assertEquals("(303)555-01", phone.getText().toString());
        // Deleting back to a separator drops it too.
        phone.getText().delete(9, 11);
        // Deleting indexes 9 to 11 of (303)555-01 removes 01 and leaves (303)555-. The trailing
        // hyphen is then removed along with it.
        assertEquals("(303)555", phone.getText().toString());

        TestSupport.click(activity, R.id.lp_btn_change);
        assertEquals(PickupLocationsActivity.class.getName(),
                TestSupport.nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailingStepLeavesTheUserOnTheScreenWithTheNamesRemembered() throws Exception {
        int users = sServer.getUsers().size(), items = sServer.getCartItems().size(), orders = sServer.getOrders().size();
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        String session = prefs.getSessionID();
        // The server accepts no such ID, so connecting fails. Only Connecting… shows, and no user
        // is added.
        prefs.setSessionID("expired");
        ContactInfoActivity activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        fill(activity, "Ann", "Lee", "3035550123");
        assertEquals(Arrays.asList("Connecting…", null), submit(activity, DialogInterface.BUTTON_POSITIVE));
        assertEquals(users, sServer.getUsers().size());
        assertStays(activity, items, orders);

        // A device photo deleted since it was picked.
        prefs.setSessionID(session);
        // The live item list of the singleton cart. Changes made here reach every activity built
        // after them.
        List<CartItem> cartItems = ShoppingCart.getInstance().getCart().getCartItems();
        SourceImage deleted = new SourceImage();
        deleted.setImageId("deleted");
        deleted.setImageSourceType(SourceType.SOURCE_TYPE_DEVICE);
        // The URL names no existing file, so uploading fails after connecting succeeds with the
        // restored session.
        deleted.setFullUrl("file:///nowhere/deleted.jpg");
        cartItems.get(1).getImages().add(deleted);
        activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        assertEquals("Ann", text(activity, R.id.lp_edit_first_name));
        assertEquals("Lee", text(activity, R.id.lp_edit_last_name));
        assertEquals("(303)555-0123", text(activity, R.id.lp_edit_phone_number));
        assertEquals(Arrays.asList("Connecting…", "Uploading images…", null), submit(activity, DialogInterface.BUTTON_POSITIVE));
        assertStays(activity, items, orders);

        // The server refuses a cart item of no prints.
        cartItems.remove(1);
        // Only the 4x6 item is left, now with quantity 0. Connecting and uploading succeed,
        // submitting fails, and no cart item or order is recorded.
        cartItems.get(0).setQuantity(0);
        activity = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        assertEquals(Arrays.asList("Connecting…", "Uploading images…", "Submitting order…", null),
                submit(activity, DialogInterface.BUTTON_POSITIVE));
        assertStays(activity, items, orders);
    }

    /**
     * What a failed step must leave: no new server cart items or orders, the activity still open,
     * and nothing started.
     */
    private static void assertStays(ContactInfoActivity activity, int items, int orders) {
        assertEquals(items, sServer.getCartItems().size());
        assertEquals(orders, sServer.getOrders().size());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
