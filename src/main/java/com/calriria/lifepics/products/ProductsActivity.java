/*
 * Shows the print sizes that the cart's current store offers as a plain list, and starts
 * OrderActivity from the order button. onCreate sets the layout, fills the list, and then may ask
 * whether to add LoremPixel sample photos. It asks only when the starting intent does not carry
 * EXTRA_CANCEL_ORDER as true and the preference still allows it. The answer is kept in two
 * different places: yes goes to the ImageSourceFactory singleton, and no goes to the
 * LifePicsPreferences flag.
 */
package com.calriria.lifepics.products;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calriria.lifepics.model.LifePicsPreferences;
import com.calriria.lifepics.model.purchases.Product;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.seeded.LoremPixelImageDataSource;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.utils.Dialogs;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * First screen of the workflow: the print sizes of the cart's store and the way into the order.
 * WorkflowUtils comes back here when an order is cancelled or continued.
 */
public class ProductsActivity extends ActionBarActivity {

    /**
     * A boolean extra: when true, onCreate skips the sample-photo question. CartActivityTest
     * expects it to be set on the cancel path and absent when the user continues shopping.
     */
    public static final String EXTRA_CANCEL_ORDER = "EXTRA_CANCEL_ORDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and strings are named as text through ResourceUtils, so the compiler does not
        // catch a renamed resource here.
        setContentView(ResourceUtils.getLayout(this, "lp_activity_products"));
        getSupportActionBar().setTitle(ResourceUtils.getString(this, "lp_photo_prints"));

        // Must run after setContentView, because configureView finds its views by id in that
        // layout.
        configureView();

        // The sample photos are offered at start, not when a cancelled order comes back here.
        LifePicsPreferences prefs = new LifePicsPreferences(this);
        // getBooleanExtra falls back to false, so a plain start without the extra still asks
        // whenever the preference allows it.
        if (!getIntent().getBooleanExtra(EXTRA_CANCEL_ORDER, false) && prefs.getAskForLoremPixelOnStartup()) {
            askForLoremPixel(prefs);
        }
    }

    private void configureView() {
        TextView titleTextView = (TextView) findViewById(ResourceUtils.getId(this, "lp_txt_title"));
        ListView productsList = (ListView) findViewById(ResourceUtils.getId(this, "lp_products_list"));

        titleTextView.setText(ResourceUtils.getString(this, "lp_print_sizes"));

        // The descriptions follow the store's product order. ShoppingCart.getInstance().getStore()
        // must already hold a store when this screen is built.
        List<String> sizes = new ArrayList<String>();
        for (Product iProduct : ShoppingCart.getInstance().getStore().getProducts()) {
            sizes.add(iProduct.getDescription());
        }
        productsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sizes));

        findViewById(ResourceUtils.getId(this, "lp_btn_order_prints")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are passed, so the order screen starts from a bare intent.
                startActivity(new Intent(ProductsActivity.this, OrderActivity.class));
            }
        });
    }

    /**
     * Yes adds the LoremPixel source for this run; no stops the question for good.
     */
    private void askForLoremPixel(final LifePicsPreferences prefs) {
        // getString is applied to what ResourceUtils.getString returns, so each value here is used
        // as a string resource id.
        Dialogs.showStandardDialog2Button(
                getString(ResourceUtils.getString(this, "lp_ask_lorem_pixel_title")),
                getString(ResourceUtils.getString(this, "lp_ask_lorem_pixel_message")),
                getString(ResourceUtils.getString(this, "lp_yes")),
                getString(ResourceUtils.getString(this, "lp_no")),
                this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the factory singleton changes, not the preference, so the question
                        // comes back on the next start.
                        ImageSourceFactory.getInstance().setSeededImageDataSource(new LoremPixelImageDataSource(ProductsActivity.this));
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is saved, so every later onCreate skips the dialog.
                        prefs.setAskForLoremPixelOnStartup(false);
                    }
                });
    }
}
