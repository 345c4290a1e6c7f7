/*
 * Drives OrderActivity under Robolectric through the order flow: choosing a source, browsing
 * albums and photos, selecting, the full-size pager, the order bar, the sizes screen and editing a
 * cart item. Photos come from three places: JPEG files written to a temporary folder and
 * registered as device media, the LoremPixel seeded source, or the PagedSource class below, which
 * is put into ImageSourceFactory's private source map by reflection. The ShoppingCart singleton is
 * emptied before each test and read after taps to check what the screens wrote to it. Helpers idle
 * the main looper around each tap so fragment changes and cell layout finish before the test reads
 * child views.
 */
package com.calriria.lifepics.order;

import static com.calriria.lifepics.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.cart.CartActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSource.SourceType;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceFolder;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.model.sources.seeded.LoremPixelImageDataSource;
import com.calriria.lifepics.products.ProductsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import device.MediaStoreProvider;

/**
 * The order screens in OrderActivity: photo sources, albums, the photo grid, the full-size pager,
 * the order bar and sizes and quantities. A tall screen keeps every grid cell and size row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OrderActivityTest {

    /**
     * Each test gets its own folder for device photos, and the folder is removed after the test.
     */
    @Rule
    public TemporaryFolder mPhotos = new TemporaryFolder();

    /**
     * start() builds the activity inside each test, since some tests must prepare the cart or
     * sources before it exists.
     */
    private OrderActivity mOrder;

    @BeforeClass
    public static void servers() throws Exception {
        TestSupport.startServers();
    }

    @Before
    public void emptyCart() {
        ShoppingCart.getInstance().clear();
    }

    @Test
    public void deviceSourceListsTheAlbumsAndTheirPhotos() throws Exception {
        // Two landscape photos go in Beach and one square photo in Garden, so the albums show as
        // Beach (2) and Garden (1).
        jpeg("Beach/1.jpg", 60, 40);
        jpeg("Beach/2.jpg", 60, 40);
        jpeg("Garden/3.jpg", 40, 40);
        // The folder is registered before start() so the device source lists these files.
        MediaStoreProvider.register(mPhotos.getRoot());
        start();

        // The device source is the first row of the sources list.
        tap((ListView) mOrder.findViewById(R.id.lp_photo_sources_list), 0);
        assertEquals("Albums", mOrder.getSupportActionBar().getTitle());
        assertEquals(2, grid().getCount());
        assertEquals("Beach (2)", text(grid().getChildAt(0), R.id.lp_txt_title));
        assertEquals("Garden (1)", text(grid().getChildAt(1), R.id.lp_txt_title));

        tap(grid(), 0);
        assertEquals("Photos", mOrder.getSupportActionBar().getTitle());
        assertEquals("Beach", text(mOrder.findViewById(R.id.lp_fragment_cart), R.id.lp_btn_back));
        assertEquals(2, grid().getCount());
        assertEquals(60, ((SourceImage) grid().getItemAtPosition(1)).getFullImageWidth());
        assertEquals(40, ((SourceImage) grid().getItemAtPosition(1)).getFullImageHeight());
        // The thumbnail is read from the photo's content URI.
        TestSupport.waitFor(() -> thumbnail(1) != null);
        // The 60 x 40 photo's thumbnail keeps its 60-pixel width.
        assertEquals(60, thumbnail(1).getWidth());
    }

    @Test
    public void seededSourceListsItsPhotosWithTheirSizesFromTheImageHost() throws Exception {
        openSeeded();
        // Shown again while its thumbnails still load: each cell still gets its own.
        TestSupport.click(mOrder, R.id.lp_back_holder);
        ListView list = (ListView) mOrder.findViewById(R.id.lp_photo_sources_list);
        // The seeded source is the last row, and it is reopened while loads from the first visit
        // may still be running.
        tap(list, list.getCount() - 1);

        assertEquals("Photos", mOrder.getSupportActionBar().getTitle());
        assertEquals(12, grid().getCount());
        // The first three seeded photos are square, portrait and landscape, in that order. Later
        // tests rely on this when they pick positions 0, 1 and 2.
        int[][] sizes = {{600, 600}, {600, 800}, {800, 600}};
        for (int i = 0; i < 3; i++) {
            SourceImage image = (SourceImage) grid().getItemAtPosition(i);
            assertEquals(sizes[i][0], image.getFullImageWidth());
            assertEquals(sizes[i][1], image.getFullImageHeight());
        }
        TestSupport.waitFor(() -> {
            for (int i = 0; i < 12; i++) {
                if (thumbnail(i) == null) {
                    return false;
                }
            }
            return true;
        });
        // The 800 x 600 landscape photo's thumbnail is 150 wide, and its height of 600 x 150 / 800
        // = 112.5 comes out as 112.
        assertEquals(150, thumbnail(2).getWidth());
        assertEquals(112, thumbnail(2).getHeight());
    }

    @Test
    public void tapSelectsAndUnselectsAPhoto() throws Exception {
        openSeeded();

        tap(grid(), 1);
        // The lp_layout_check overlay's visibility shows whether a cell is selected, and count()
        // reads the order bar's photo count.
        assertEquals(View.VISIBLE, check(1));
        assertEquals("1", count());
        tap(grid(), 2);
        assertEquals("2", count());
        tap(grid(), 1);
        assertEquals(View.GONE, check(1));
        assertEquals(View.VISIBLE, check(2));
        assertEquals("1", count());
    }

    @Test
    public void loadMoreAppendsTheNextPageWhileTheSourceHasMore() throws Exception {
        // PagedSource serves two photos per page over two pages.
        PagedSource source = new PagedSource();
        // Putting the source in the factory's map under the Google type lets it be used for that
        // type. The finally block removes it so it does not remain for later tests.
        sources().put(SourceType.SOURCE_TYPE_GOOGLE, source);
        try {
            start();
            // A null folder opens the photo grid directly. The first page's p0 and p1 plus the
            // Load More cell make 3 cells.
            mOrder.pushFragment(PhotoImagesFragment.createFragment(source, null));
            idle();
            assertEquals(3, grid().getCount());
            assertEquals("Load More", ((TextView) grid().getChildAt(2)).getText().toString());

            // Tapping Load More fetches with reset false, which adds p2 and p3. mPages then
            // reaches 2, so isMoreImages is false, the more cell goes away and 4 cells remain.
            tap(grid(), 2);
            assertEquals(4, grid().getCount());
            assertEquals("p3", ((SourceImage) grid().getItemAtPosition(3)).getImageId());
        } finally {
            sources().remove(SourceType.SOURCE_TYPE_GOOGLE);
        }
    }

    @Test
    public void longPressOpensThePagerWhoseSelectTogglesAndDoneReturns() throws Exception {
        openSeeded();
        // Position 1 is the 600 x 800 portrait photo.
        final SourceImage second = (SourceImage) grid().getItemAtPosition(1);

        // A long press opens the pager at that photo and hides both the action bar and the order
        // bar's first child.
        grid().getChildAt(1).performLongClick();
        idle();
        View full = mOrder.getCurrentOrderFragment().getView();
        assertTrue(mOrder.getCurrentOrderFragment() instanceof FullSizePhotoImagesFragment);
        assertFalse(mOrder.getSupportActionBar().isShowing());
        assertEquals(View.GONE, ((ViewGroup) mOrder.findViewById(R.id.lp_fragment_cart)).getChildAt(0).getVisibility());
        final ViewPager pager = (ViewPager) full.findViewById(R.id.lp_vp_images);
        assertEquals(1, pager.getCurrentItem());
        // The page shows the full 600 x 800 photo from the image host.
        TestSupport.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
                if (d != null && ((BitmapDrawable) d).getBitmap().getHeight() == 800) {
                    return true;
                }
            }
            return false;
        });

        TextView select = (TextView) full.findViewById(R.id.lp_btn_selected);
        // The left compound drawable is the selection indicator. Comparing by identity checks that
        // it switches away and then back to the same drawable.
        Drawable unselected = select.getCompoundDrawables()[0];
        select.performClick();
        assertTrue(ShoppingCart.getInstance().getSelectedImages().containsImage(second));
        assertNotSame(unselected, select.getCompoundDrawables()[0]);
        select.performClick();
        assertFalse(ShoppingCart.getInstance().getSelectedImages().containsImage(second));
        assertSame(unselected, select.getCompoundDrawables()[0]);
        // A third click leaves the photo selected for the checks that follow Done.
        select.performClick();

        // Done pops back to the grid, which shows the selection made in the pager.
        full.findViewById(R.id.lp_done_button).performClick();
        idle();
        assertTrue(mOrder.getCurrentOrderFragment() instanceof PhotoImagesFragment);
        assertTrue(mOrder.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, check(1));
        assertEquals("1", count());
    }

    @Test
    public void orderBarBackPopsAndAdvanceGoesToSizesTheCartOrTheNoPhotosAlert() throws Exception {
        openSeeded();

        // With nothing selected and an empty cart, advancing shows the alert and starts no
        // activity.
        TestSupport.click(mOrder, R.id.lp_forward_holder);
        assertEquals("No Photos Selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(TestSupport.nextStarted(mOrder));

        // With a cart item but no selection, advancing goes to the cart.
        ShoppingCart.getInstance().getCart().addCartItems(Arrays.asList(item(4, 6, 1, image("c", 60, 40))));
        TestSupport.click(mOrder, R.id.lp_forward_holder);
        assertEquals(CartActivity.class.getName(), TestSupport.nextStarted(mOrder).getComponent().getClassName());

        // Once a photo is selected, advancing goes to the sizes screen instead, even though the
        // cart holds an item.
        tap(grid(), 0);
        TestSupport.click(mOrder, R.id.lp_forward_holder);
        assertTrue(mOrder.getCurrentOrderFragment() instanceof QuantificationsFragment);

        // Back pops one step at a time. On the sources list, the first step, the back holder is
        // INVISIBLE, so it keeps its space in the bar.
        TestSupport.click(mOrder, R.id.lp_back_holder);
        assertTrue(mOrder.getCurrentOrderFragment() instanceof PhotoImagesFragment);
        TestSupport.click(mOrder, R.id.lp_back_holder);
        assertTrue(mOrder.getCurrentOrderFragment() instanceof PhotoSourcesFragment);
        assertEquals(View.INVISIBLE, mOrder.findViewById(R.id.lp_back_holder).getVisibility());
    }

    @Test
    public void upAsksBeforeLeavingAStepAndBackCancelsTheOrder() throws Exception {
        openSeeded();
        tap(grid(), 0);

        // Up with a photo selected asks before leaving. The negative button keeps the order and
        // its selection.
        shadowOf(mOrder).clickMenuItem(android.R.id.home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Order", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(TestSupport.nextStarted(mOrder));
        assertEquals(1, ShoppingCart.getInstance().getSelectedImages().size());

        shadowOf(mOrder).clickMenuItem(android.R.id.home);
        // Confirming cancels the order: ProductsActivity starts with the cancel extra and the
        // selection is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertCancelled(TestSupport.nextStarted(mOrder));

        // After a new selection, the back key cancels at once without asking.
        tap(grid(), 0);
        mOrder.onBackPressed();
        assertCancelled(TestSupport.nextStarted(mOrder));
    }

    @Test
    public void sizesOfferARowPerSizeForTheShapesAndAddToCartMovesTheChosenRows() throws Exception {
        openSeeded();
        SourceImage square = (SourceImage) grid().getItemAtPosition(0);
        SourceImage landscape = (SourceImage) grid().getItemAtPosition(2);
        tap(grid(), 0);
        tap(grid(), 2);
        TestSupport.click(mOrder, R.id.lp_forward_holder);

        assertEquals("Sizes", mOrder.getSupportActionBar().getTitle());
        assertEquals("Add to Cart", text(mOrder.findViewById(R.id.lp_fragment_cart), R.id.lp_btn_forward));
        ListView rows = (ListView) mOrder.findViewById(R.id.lp_quantifications_list);
        idle();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.append(text(rows.getChildAt(i), R.id.lp_txt_title)).append(';');
        }
        // Both shapes are selected, so the four landscape/portrait sizes are listed first and the
        // two square sizes after them. Glossy is the default finish for every row.
        assertEquals("4\" x 6\" Print - Landscape / Portrait;5\" x 7\" Print - Landscape / Portrait;"
                + "8\" x 10\" Print - Landscape / Portrait;8\" x 12\" Print - Landscape / Portrait;"
                + "4\" x 4\" Print - Square;8\" x 8\" Print - Square;", titles.toString());
        assertTrue(((RadioButton) rows.getChildAt(0).findViewById(R.id.lp_radio_glossy)).isChecked());

        // Nothing chosen yet: the screen stays.
        TestSupport.click(mOrder, R.id.lp_forward_holder);
        assertNull(TestSupport.nextStarted(mOrder));

        // Row 0 (4x6) gets two matte prints and row 4 (4x4) gets one glossy print.
        rows.getChildAt(0).findViewById(R.id.lp_btn_plus).performClick();
        rows.getChildAt(0).findViewById(R.id.lp_btn_plus).performClick();
        rows.getChildAt(0).findViewById(R.id.lp_radio_matte).performClick();
        rows.getChildAt(4).findViewById(R.id.lp_btn_plus).performClick();
        assertEquals("2", text(rows.getChildAt(0), R.id.lp_txt_quantity));
        TestSupport.click(mOrder, R.id.lp_forward_holder);

        // Adding finishes this activity and starts the cart with the natural-flow extra. Items
        // follow row order, each holds only the photos of its own shape, and the selection is
        // emptied.
        assertTrue(mOrder.isFinishing());
        Intent cart = TestSupport.nextStarted(mOrder);
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        assertTrue(cart.getBooleanExtra("EXTRA_NATURAL_ORDER_FLOW", false));
        List<CartItem> items = ShoppingCart.getInstance().getCart().getCartItems();
        assertEquals(2, items.size());
        // Heights 6.0 and 4.0 tell the 4x6 item from the 4x4 item.
        assertItem(items.get(0), 6.0, 2, CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE, landscape);
        assertItem(items.get(1), 4.0, 1, CartItem.CartItemFinish.CART_ITEM_FINISH_GLOSSY, square);
        assertEquals(0, ShoppingCart.getInstance().getSelectedImages().size());
    }

    @Test
    public void editingACartItemComesBackWithItsQuantityAndAtZeroRemovesIt() throws Exception {
        SourceImage photo = image("e", 60, 40);
        CartItem kept = item(5, 7, 1, photo);
        CartItem edited = item(4, 6, 3, photo);
        edited.setFinish(CartItem.CartItemFinish.CART_ITEM_FINISH_MATTE);
        // As the cart's edit does: the item leaves the cart and is the one being edited.
        ShoppingCart.getInstance().getCart().addCartItems(Arrays.asList(kept));
        ShoppingCart.getInstance().setEditingCartItem(edited);
        start();

        // With an item under edit, the activity opens straight on the sizes screen. It counts one
        // photo and offers only the four landscape sizes for it.
        assertTrue(mOrder.getCurrentOrderFragment() instanceof QuantificationsFragment);
        assertEquals("1", count());
        ListView rows = (ListView) mOrder.findViewById(R.id.lp_quantifications_list);
        assertEquals(4, rows.getCount());
        View row = rows.getChildAt(0);
        // The 4x6 row restores the edited item's quantity and matte finish.
        assertEquals("3", text(row, R.id.lp_txt_quantity));
        assertTrue(((RadioButton) row.findViewById(R.id.lp_radio_matte)).isChecked());
        View bar = mOrder.findViewById(R.id.lp_fragment_cart);
        assertEquals("Add to Cart", text(bar, R.id.lp_btn_forward));

        // Three minus clicks take the quantity from 3 to 0, which changes the forward label to
        // Remove from Cart. Advancing then drops the edited item, leaves only kept in the cart and
        // clears the item under edit.
        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.lp_btn_minus).performClick();
        }
        assertEquals("0", text(row, R.id.lp_txt_quantity));
        assertEquals("Remove from Cart", text(bar, R.id.lp_btn_forward));
        TestSupport.click(mOrder, R.id.lp_forward_holder);

        assertEquals(CartActivity.class.getName(), TestSupport.nextStarted(mOrder).getComponent().getClassName());
        assertEquals(Arrays.asList(kept), ShoppingCart.getInstance().getCart().getCartItems());
        assertNull(ShoppingCart.getInstance().getEditingCartItem());
    }

    //region Helpers

    private void start() {
        // setup() runs the activity through create, start, postCreate, resume and visible, so
        // views are laid out. Idling then runs the work they posted.
        mOrder = Robolectric.buildActivity(OrderActivity.class).setup().get();
        idle();
    }

    /** The order screen on the LoremPixel sample photos, the last source listed. */
    private void openSeeded() throws Exception {
        // The seeded data source is set before start so the seeded source uses the LoremPixel
        // photos.
        ImageSourceFactory.getInstance().setSeededImageDataSource(new LoremPixelImageDataSource(RuntimeEnvironment.getApplication()));
        // The factory keeps the seeded source it built first, perhaps in an earlier test.
        sources().remove(SourceType.SOURCE_TYPE_SEEDED);
        start();
        ListView list = (ListView) mOrder.findViewById(R.id.lp_photo_sources_list);
        // The test checks that the last row really is LoremPixel before tapping it.
        assertEquals("LoremPixel", text(list.getChildAt(list.getCount() - 1), R.id.lp_txt_title));
        tap(list, list.getCount() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<SourceType, ImageSource> sources() throws Exception {
        // Reflection reaches the factory's private map of sources by type, which callers add to or
        // remove from directly.
        Field field = ImageSourceFactory.class.getDeclaredField("mImageSources");
        field.setAccessible(true);
        return (Map<SourceType, ImageSource>) field.get(ImageSourceFactory.getInstance());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the laid-out row or cell at position. */
    private static void tap(AbsListView list, int position) {
        idle();
        // Idling first makes sure the cell is laid out. The laid-out child is passed so click
        // handlers that use the view get the real cell.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The current step's grid. */
    private GridView grid() {
        idle();
        // Idling first makes sure the newest fragment's view exists.
        return (GridView) mOrder.getCurrentOrderFragment().getView().findViewById(R.id.lp_grid);
    }

    private int check(int position) {
        return grid().getChildAt(position).findViewById(R.id.lp_layout_check).getVisibility();
    }

    private Bitmap thumbnail(int position) {
        Drawable d = ((ImageView) grid().getChildAt(position).findViewById(R.id.lp_img_photo)).getDrawable();
        // This stays null until a bitmap has been loaded into the cell, which callers poll for
        // with waitFor.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private String count() {
        return text(mOrder.findViewById(R.id.lp_fragment_cart), R.id.lp_txt_photo_count);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void jpeg(String path, int width, int height) throws Exception {
        File file = new File(mPhotos.getRoot(), path);
        file.getParentFile().mkdirs();
        // The image is a blank RGB picture of the given size, and its parent folders are created
        // first.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private static CartItem item(double width, double height, int quantity, SourceImage image) {
        CartItem item = new CartItem();
        item.setProduct(Product.getGenericProduct(width, height));
        item.setQuantity(quantity);
        // The photos are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size.
        item.setImages(new ArrayList<SourceImage>(Arrays.asList(image)));
        return item;
    }

    private static void assertItem(CartItem item, double height, int quantity, CartItem.CartItemFinish finish, SourceImage image) {
        // Only the height is checked, with a 0.01 tolerance for the double, because the heights
        // here tell the sizes apart.
        assertEquals(height, item.getProduct().getHeight(), 0.01);
        assertEquals(quantity, item.getQuantity());
        assertEquals(finish, item.getFinish());
        assertEquals(Arrays.asList(image), item.getImages());
    }

    private static void assertCancelled(Intent intent) {
        assertEquals(ProductsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(ProductsActivity.EXTRA_CANCEL_ORDER, false));
        assertEquals(0, ShoppingCart.getInstance().getSelectedImages().size());
    }

    /** Two pages of two photos: the device and sample sources have one page only. */
    private static class PagedSource extends ImageSource {

        /**
         * This counts the pages served since the last reset.
         */
        private int mPages;

        @Override
        public SourceType getType() {
            return SourceType.SOURCE_TYPE_GOOGLE;
        }

        @Override
        public boolean isMoreImages() {
            return mPages < 2;
        }

        @Override
        public void fetchNextImagesForFolder(Activity context, SourceFolder folder, boolean reset, ImageSourceImagesListener listener) {
            // A reset starts again at page 0. Page n yields p(2n) and p(2n+1), so ids run from p0
            // to p3 across both pages.
            mPages = reset ? 0 : mPages;
            List<SourceImage> images = new ArrayList<SourceImage>();
            for (int i = 0; i < 2; i++) {
                images.add(image("p" + (mPages * 2 + i), 60, 40));
            }
            mPages++;
            // Results are delivered on the calling thread before this method returns, so the grid
            // has them by the next idle.
            listener.didComplete(folder, images, null);
        }

        @Override
        public void fetchThumbnailForImage(Context context, SourceImage image, ImageView imageView, boolean confirmDestination) {
        }
    }

    //endregion
}
