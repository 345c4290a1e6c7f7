/*
 * Drives OrderActivity under Robolectric through the Facebook, Flickr and Instagram sources, using
 * local servers started once for the class. Each test taps a source by its listed name, then waits
 * until the current grid's cells, written out as text, match an expected list. Tapping the
 * trailing more cell loads the next page, which shows up appended to the grid. Sources fetch on
 * worker threads, so the helpers idle the main looper and poll with TestSupport.waitFor. Each
 * sign-in test ends by selecting a photo and advancing to the sizes screen.
 */
package com.calriria.lifepics.model.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calriria.lifepics.TestSupport;
import com.calriria.lifepics.app.R;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.order.PhotoImagesFragment;
import com.calriria.lifepics.order.PhotoSourcesFragment;
import com.calriria.lifepics.order.QuantificationsFragment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each social source chosen in the order's sources list signs in against the stand-in server,
 * lists and pages its albums and photos, and takes a selected photo to sizes and quantities.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSourcesTest {

    /**
     * The controller is kept so the Flickr test can deliver the browser's return to this same
     * activity as a new intent.
     */
    private ActivityController<OrderActivity> mController;
    private OrderActivity mOrder;

    @BeforeClass
    public static void servers() throws Exception {
        // The servers start once, before any activity is built, and serve every test in the class.
        TestSupport.startServers();
    }

    @Before
    public void openOrder() throws Exception {
        // Clearing the cart keeps an earlier test's selection from changing photo counts or
        // offered sizes.
        ShoppingCart.getInstance().clear();
        // The factory's sources keep the context of the test that first built them.
        Field factory = ImageSourceFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the private static sInstance to null by reflection makes the next getInstance
        // call build fresh sources for this test's activity.
        factory.set(null, null);
        // Not made visible, so the grids are not laid out: the Flickr and Instagram sources change
        // their "more" state on worker threads before the grid gets the page, and a layout
        // between the two fails at random.
        mController = Robolectric.buildActivity(OrderActivity.class).create().start().postCreate(null).resume();
        mOrder = mController.get();
    }

    @Test
    public void facebookSignsInAndPagesAlbumsAndPhotosThroughTheNextLinks() throws Exception {
        tapSource("Facebook");
        // The third cell is the load-more cell: the first page held two albums and the source
        // reports more.
        expectCells("Summer at the Lake (9),Birthday Party (3),more,");
        tap(2);
        expectCells("Summer at the Lake (9),Birthday Party (3),Garden (2),");

        // The first album has 9 photos. Pages of four give 4, then 8, then 9, and the more cell is
        // gone once all 9 are shown.
        tap(0);
        expectCells("1001_1,1001_2,1001_3,1001_4,more,");
        tap(4);
        expectCells("1001_1,1001_2,1001_3,1001_4,1001_5,1001_6,1001_7,1001_8,more,");
        tap(8);
        expectCells("1001_1,1001_2,1001_3,1001_4,1001_5,1001_6,1001_7,1001_8,1001_9,");
        selectLandscapeAndTakeToSizes(0);
    }

    @Test
    public void facebookPhotosThatFailToLoadSaySoAndOnesLeftBeforeTheyCameAreDropped() throws Exception {
        tapSource("Facebook");
        expectCells("Summer at the Lake (9),Birthday Party (3),more,");

        // The user goes back before the album's photos arrive.
        grid().performItemClick(null, 0, 0);
        mOrder.getSupportFragmentManager().executePendingTransactions();
        TestSupport.click(mOrder, R.id.lp_back_holder);
        // Waiting a full second gives a late page delivery time to arrive, then the test checks
        // that the albums grid was left unchanged.
        long later = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > later);
        expectCells("Summer at the Lake (9),Birthday Party (3),more,");

        // An album the service no longer has.
        SourceFolder gone = new SourceFolder();
        gone.setFolderId("1099");
        ImageSource facebook = ImageSourceFactory.getInstance().getImageSourceForSource(mOrder, ImageSource.SourceType.SOURCE_TYPE_FACEBOOK);
        // Pushing the photo screen directly skips the albums grid. The failed fetch raises the
        // not-loaded alert and leaves the grid empty, which cells() writes as an empty string.
        mOrder.pushFragment(PhotoImagesFragment.createFragment(facebook, gone));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mOrder.getString(R.string.lp_photos_not_loaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        expectCells("");
    }

    @Test
    public void flickrSignsInThroughTheBrowserAfterASkippedAndARefusedSignIn() throws Exception {
        tapSource("Flickr");
        // Choosing Flickr fires a browser VIEW intent while the activity stays on the sources
        // list.
        browserStarted();
        // The user came back without signing in: choosing Flickr again starts a new sign-in.
        tapSource("Flickr");
        browserStarted();

        // The service refuses a verifier it did not give: the user stays on the sources list,
        // and choosing Flickr again starts a new sign-in.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flickrlifepicsstandin://auth?oauth_verifier=wrong")));
        // This lets the verifier exchange run to its end before the test checks which screen is
        // current.
        finishAsyncTasks();
        assertTrue(mOrder.getCurrentOrderFragment() instanceof PhotoSourcesFragment);
        tapSource("Flickr");

        // The test opens the browser's URL itself without following redirects, so the 302's
        // Location header can be handed back as the browser's return.
        HttpURLConnection page = (HttpURLConnection) new URL(browserStarted().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Delivering that Location as a new intent completes sign-in, after which the albums grid
        // appears.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        expectCells("Mountains (6),City Walks (2),more,");
        tap(2);
        expectCells("Mountains (6),City Walks (2),Pets (3),");

        tap(0);
        expectCells("72157001_1,72157001_2,72157001_3,72157001_4,more,");
        tap(4);
        expectCells("72157001_1,72157001_2,72157001_3,72157001_4,72157001_5,72157001_6,");
        selectLandscapeAndTakeToSizes(0);
    }

    @Test
    public void instagramSignsInAndPagesMediaThroughTheNextUrl() throws Exception {
        tapSource("Instagram");
        // Instagram has no albums step: its media grid appears right after sign-in, four items per
        // page and seven in all.
        expectCells("self_1,self_2,self_3,self_4,more,");
        tap(4);
        expectCells("self_1,self_2,self_3,self_4,self_5,self_6,self_7,");
        selectLandscapeAndTakeToSizes(1);
    }

    /**
     * This clicks every row whose source name matches, then idles so the resulting fragment change
     * runs.
     */
    private void tapSource(String name) {
        ListView sources = (ListView) mOrder.findViewById(R.id.lp_photo_sources_list);
        for (int i = 0; i < sources.getCount(); i++) {
            if (((ImageSource) sources.getItemAtPosition(i)).getName(mOrder).equals(name)) {
                sources.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent browserStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent that ended the wait, so it can be
        // returned.
        TestSupport.waitFor(() -> (started[0] = TestSupport.nextStarted(mOrder)) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0];
    }

    private AdapterView<?> grid() {
        View screen = mOrder.getCurrentOrderFragment().getView();
        // This returns null while the current fragment has no view yet, and cells() treats that as
        // no cells.
        return screen == null ? null : (AdapterView<?>) screen.findViewById(R.id.lp_grid);
    }

    private void tap(int position) {
        grid().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The grid's cells: albums by name and count, photos by id, the "load more" cell as "more".
     */
    private String cells() {
        AdapterView<?> grid = grid();
        StringBuilder text = new StringBuilder();
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
            Adapter adapter = grid.getAdapter();
            // View type 1 marks the load-more cell, written as "more". Albums are written as name
            // (count) and photos as their id.
            Object item = adapter.getItemViewType(i) == 1 ? "more" : adapter.getItem(i);
            text.append(item instanceof SourceFolder ? ((SourceFolder) item).getName() + " (" + ((SourceFolder) item).getPhotoCount() + ")"
                    : item instanceof SourceImage ? ((SourceImage) item).getImageId() : item).append(',');
        }
        return text.toString();
    }

    private void expectCells(String expected) throws Exception {
        try {
            // This polls until the text matches. On timeout it asserts once more, so a failure
            // shows the expected and actual cells instead of a bare timeout.
            TestSupport.waitFor(() -> expected.equals(cells()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, cells());
        }
    }

    /**
     * Selects the photo and goes on to sizes: a landscape photo is offered the four landscape sizes.
     */
    private void selectLandscapeAndTakeToSizes(int position) {
        tap(position);
        TestSupport.click(mOrder, R.id.lp_forward_holder);
        assertTrue(mOrder.getCurrentOrderFragment() instanceof QuantificationsFragment);
        View screen = mOrder.getCurrentOrderFragment().getView();
        assertEquals(4, ((ListView) screen.findViewById(R.id.lp_quantifications_list)).getCount());
    }

    /**
     * Lets the AsyncTasks already started finish and deliver their results.
     */
    private void finishAsyncTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after the
        // AsyncTasks queued before it. Idling afterwards delivers their onPostExecute on the main
        // thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
