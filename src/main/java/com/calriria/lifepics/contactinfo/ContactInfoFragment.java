/*
 * Shows an order summary with a contact form, then places the shopping cart's order through a
 * chain of asynchronous web-service calls. onCreateView builds the form and two summary cards from
 * the ShoppingCart singleton and saved AppPreferences. Submitting validates the three fields,
 * saves them, and calls startOrder, either directly or after a real-or-fake choice when the
 * test-order resource flag is set. startOrder creates a temporary user, uploads each distinct
 * image one at a time, adds each cart item one at a time, then submits the order or, for a fake
 * order, skips submission. Each step starts only from the previous step's success callback.
 */
package com.calriria.lifepics.contactinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calriria.lifepics.fragments.BaseFragment;
import com.calriria.lifepics.locations.PickupLocationsActivity;
import com.calriria.lifepics.model.purchases.CartItem;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.order.OrderCompletedActivity;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.LifePicsWebService;
import com.calriria.lifepics.webservices.LifePicsWebServiceResponse;
import com.calriria.lifepics.webservices.entities.Error;
import com.calriria.lifepics.webservices.utils.AppPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps only view references as fields; the cart, the store and the contact defaults are read from
 * ShoppingCart and AppPreferences where they are used.
 */
public class ContactInfoFragment extends BaseFragment {

    /**
     * Scrolled to its bottom once after inflation, so the screen opens at the end of its content.
     */
    private ScrollView mScrollView;
    /**
     * Receives the two summary cards built by assembleOrderDetails: cart details first, pickup
     * location second.
     */
    private ViewGroup mDetailItemsLayout;
    /**
     * The three contact fields are prefilled from preferences, read once for validation on submit,
     * and read again at the start of startOrder.
     */
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mPhoneNumberField;
    /**
     * Shows the debug or the live message, chosen by the test-order resource flag.
     */
    private TextView mOrderInfoTextView;
    private Button mSubmitButton;

    /**
     * Takes no arguments; everything the fragment shows comes from the ShoppingCart singleton and
     * AppPreferences when its view is created.
     */
    public static ContactInfoFragment createFragment() {
        return new ContactInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_contact_info"), null);

        // All views must be looked up before configureView and assembleOrderDetails run, since
        // both use these fields directly.
        mDetailItemsLayout = (ViewGroup)v.findViewById(ResourceUtils.getId(getActivity(), "lp_layout_detail_items"));
        mFirstNameField = (EditText)v.findViewById(ResourceUtils.getId(getActivity(), "lp_edit_first_name"));
        mLastNameField = (EditText)v.findViewById(ResourceUtils.getId(getActivity(), "lp_edit_last_name"));
        mPhoneNumberField = (EditText)v.findViewById(ResourceUtils.getId(getActivity(), "lp_edit_phone_number"));
        mOrderInfoTextView = (TextView)v.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_order_info"));
        mSubmitButton = (Button)v.findViewById(ResourceUtils.getId(getActivity(), "lp_btn_submit"));
        mScrollView = (ScrollView)v.findViewById(ResourceUtils.getId(getActivity(), "lp_contact_info_scroll"));

        configureView(v);

        assembleOrderDetails();

        // Posted rather than called directly, so the scroll runs after this view has been attached
        // and laid out; before layout the scroll view has no content height to move through.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        return v;
    }

    private void configureView(View v) {

        // Comes from a boolean resource, not a runtime setting; the submit handler reads the same
        // flag again to decide whether to offer a fake order.
        boolean isOfferingTestOrder = getActivity().getResources().getBoolean(
                ResourceUtils.getBoolean(getActivity(), "lp_offer_choice_for_test_orders"));

        // Final so the submit listener can write the entered contact details back through this
        // same preferences object.
        final AppPreferences prefs = new AppPreferences(getActivity());

        mOrderInfoTextView.setText(isOfferingTestOrder ?
                ResourceUtils.getString(getActivity(), "lp_ordering_debug_motd") :
                ResourceUtils.getString(getActivity(), "lp_ordering_live_motd"));

        // Prefilled before the phone watcher is added below, so a saved number appears exactly as
        // stored and is not reformatted.
        mFirstNameField.setText(prefs.getFirstName());
        mLastNameField.setText(prefs.getLastName());
        mPhoneNumberField.setText(prefs.getPhone());

        // Formats the phone number as "(xxx)xxx-xxxx" while typing
        mPhoneNumberField.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Only these exact length-and-position pairs are rewritten; any other edit, such
                // as a paste or a change mid-text, stays as typed. This first branch handles a
                // digit typed into an empty field: 5 becomes (5. The setText call re-enters this
                // listener with length 2 and start 0, which matches no branch, so the recursion
                // stops.
                if (mPhoneNumberField.getText().toString().length() == 1 && start == 0)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("(");
                    sb.append(mPhoneNumberField.getText().toString());
                    mPhoneNumberField.setText(sb.toString());
                    // Puts the cursor after the last character, because the text was just replaced
                    // whole and the next digit must land at the end.
                    mPhoneNumberField.setSelection( mPhoneNumberField.length());
                }

                else if (mPhoneNumberField.getText().toString().length() == 5 && start == 4)
                {
                    // Reached when the fourth digit is typed: (5551 has length 5 with the change
                    // at index 4. The last character is taken off, ) is appended, and the digit is
                    // put back, giving (555)1; the re-entered call sees length 6 and does nothing.
                    StringBuilder sb = new StringBuilder(mPhoneNumberField.getText().toString());
                    char c = mPhoneNumberField.getText().toString().charAt(mPhoneNumberField.getText().toString().length()-1);
                    sb.deleteCharAt(sb.length()-1);
                    sb.append(")");
                    sb.append(c);
                    mPhoneNumberField.setText(sb.toString());
                    mPhoneNumberField.setSelection( mPhoneNumberField.length());
                }

                else if (mPhoneNumberField.getText().toString().length() == 9 && start == 8)
                {
                    // The same move for the second group: (555)1234, length 9, change at index 8,
                    // becomes (555)123-4, with the dash placed before the new digit.
                    StringBuilder sb = new StringBuilder(mPhoneNumberField.getText().toString());
                    char c = mPhoneNumberField.getText().toString().charAt(mPhoneNumberField.getText().toString().length()-1);
                    sb.deleteCharAt(sb.length()-1);
                    sb.append("-");
                    sb.append(c);
                    mPhoneNumberField.setText(sb.toString());
                    mPhoneNumberField.setSelection( mPhoneNumberField.length());
                }

                else if ((mPhoneNumberField.getText().toString().length() == 1 && start == 1) ||
                        (mPhoneNumberField.getText().toString().length() == 5 && start == 5) ||
                        (mPhoneNumberField.getText().toString().length() == 9 && start == 9))
                {
                    // Deletion branches: removing the character that follows a separator leaves
                    // the separator last, with the change starting at the new length, so the
                    // separator is dropped too. (5 becomes ( and then empty; (555)1 becomes (555)
                    // and then (555; (555)123-4 becomes (555)123- and then (555)123.
                    StringBuilder sb = new StringBuilder(mPhoneNumberField.getText().toString());
                    sb.deleteCharAt(sb.length()-1);
                    mPhoneNumberField.setText(sb.toString());
                    mPhoneNumberField.setSelection( mPhoneNumberField.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Checks first name, last name and phone in that order and shows only the first one
        // missing; nothing is saved or sent until all three are non-empty. Whitespace-only input
        // counts as filled, since isEmpty does not trim.
        mSubmitButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String firstName = mFirstNameField.getText().toString();
                final String lastName = mLastNameField.getText().toString();
                String phoneNumber = mPhoneNumberField.getText().toString();

                if (firstName.isEmpty()) {
                    AlertUtils.showSimpleAlert(getActivity(),
                            ResourceUtils.getString(getActivity(), "lp_order_submission"),
                            ResourceUtils.getString(getActivity(), "lp_first_name_required"));
                }
                else if (lastName.isEmpty()) {
                    AlertUtils.showSimpleAlert(getActivity(),
                            ResourceUtils.getString(getActivity(), "lp_order_submission"),
                            ResourceUtils.getString(getActivity(), "lp_last_name_required"));
                }
                else if (phoneNumber.isEmpty()) {
                    AlertUtils.showSimpleAlert(getActivity(),
                            ResourceUtils.getString(getActivity(), "lp_order_submission"),
                            ResourceUtils.getString(getActivity(), "lp_phone_number_required"));
                }
                else {

                    // Saved before ordering starts, so the entered details are kept for next time
                    // even if the order later fails.
                    prefs.setFirstName(firstName);
                    prefs.setLastName(lastName);
                    prefs.setPhone(phoneNumber);

                    boolean isOfferingTestOrder = getActivity().getResources().getBoolean(
                            ResourceUtils.getBoolean(getActivity(), "lp_offer_choice_for_test_orders"));

                    // Without the test flag every submission is a real order. With it, the dialog
                    // offers both choices, and dismissing it without choosing starts nothing.
                    if (!isOfferingTestOrder) {
                        startOrder(true);
                    }
                    else {
                        AlertDialog a = new AlertDialog.Builder(getActivity())
                                .setTitle(ResourceUtils.getString(getActivity(), "lp_order"))
                                .setMessage(ResourceUtils.getString(getActivity(), "lp_real_or_fake_order"))
                                .setPositiveButton(ResourceUtils.getString(getActivity(), "lp_real_order"), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startOrder(true);
                                    }
                                })
                                .setNeutralButton(ResourceUtils.getString(getActivity(), "lp_fake_order"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startOrder(false);
                                    }
                                }).create();
                        a.show();
                    }
                }
            }
        });
    }

    private void assembleOrderDetails() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The cart items and store come from the ShoppingCart singleton; startOrder reads the
        // store again when it creates the user.
        List<CartItem> cartItems = ShoppingCart.getInstance().getCart().getCartItems();
        Store store = ShoppingCart.getInstance().getStore();

        // Assemble the "details" card item (first card item)
        View cartItemsItem = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_cart_items_item"), null);

        ImageView previewImageView = (ImageView)cartItemsItem.findViewById(ResourceUtils.getId(getActivity(), "lp_img_preview_image"));
        TextView descriptionTextView = (TextView)cartItemsItem.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_description"));
        TextView detailedDescriptionTextView = (TextView)cartItemsItem.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_detailed_description"));
        TextView priceTextView = (TextView)cartItemsItem.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_price"));

        // Needs a non-empty cart whose first item has at least one image; get(0) throws if either
        // list is empty. Only this one image is shown as the card's preview.
        SourceImage topImage = cartItems.get(0).getImages().get(0);
        ImageSource imageSource = ImageSourceFactory.getInstance().getImageSourceForSource(getActivity(), topImage.getImageSourceType());
        imageSource.fetchThumbnailForImage(getActivity(), topImage, previewImageView, false);

        descriptionTextView.setText(getString(ResourceUtils.getString(getActivity(), "lp_photo_prints")));
        // Formats the cart-items string with the number of cart items, not with the number of
        // images across them.
        detailedDescriptionTextView.setText(getString(ResourceUtils.getString(getActivity(), "lp_items_in_your_cart"), cartItems.size()));
        priceTextView.setText(store.getFormattedSubtotalForCart());

        // Assemble the "pickup location" card item (second card item)
        View pickupLocationItem = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_cart_items_pickup_item"), null);

        ImageView pickupLocationLogoImageView = (ImageView)pickupLocationItem.findViewById(ResourceUtils.getId(getActivity(), "lp_img_store_logo"));
        TextView storeNameTextView = (TextView)pickupLocationItem.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_name"));
        TextView storeAddressTextView = (TextView)pickupLocationItem.findViewById(ResourceUtils.getId(getActivity(), "lp_txt_store_address"));
        Button storeChange = (Button)pickupLocationItem.findViewById(ResourceUtils.getId(getActivity(), "lp_btn_change"));

        // A bundled merchant logo is used when one is returned; only when it is null is the
        // generic logo URL loaded asynchronously with Picasso.
        Drawable betterLogo = store.getBetterMerchantLogo(getActivity());
        if (betterLogo != null) {
            pickupLocationLogoImageView.setImageDrawable(betterLogo);
        }
        else {
            Picasso.with(getActivity())
                    .load(store.getGenericMerchantLogoUrl())
                    .into(pickupLocationLogoImageView);
        }
        storeNameTextView.setText(store.getStoreName());
        storeAddressTextView.setText(store.getFullAddress());

        // Added in this order, so the details card sits above the pickup card in the container.
        mDetailItemsLayout.addView(cartItemsItem);
        mDetailItemsLayout.addView(pickupLocationItem);

        // Opening the pickup location list also finishes this activity, so this summary is not
        // left behind on the back stack showing the old store.
        storeChange.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PickupLocationsActivity.class);
                startActivity(i);
                getActivity().finish();
            }
        });
    }

    /**
     * Contact details, store, service and preferences are captured once as finals for the nested
     * callbacks, so editing the fields while the order runs does not change what is sent.
     * isRealOrder affects only the last step: a fake order still creates a user, uploads every
     * image and fills the remote cart.
     */
    private void startOrder(final boolean isRealOrder) {

        final String firstName = mFirstNameField.getText().toString();
        final String lastName = mLastNameField.getText().toString();
        final String phoneNumber = mPhoneNumberField.getText().toString();
        final Store store = ShoppingCart.getInstance().getStore();
        final LifePicsWebService service = new LifePicsWebService(getActivity());
        final AppPreferences prefs = new AppPreferences(getActivity());

        // The progress text is changed at each stage and cleared with null on the first failure or
        // when the chain ends.
        updateProgressText(getActivity(), getString(ResourceUtils.getString(getActivity(), "lp_connecting")));

        service.createTemporaryUser(getActivity(), store, new LifePicsWebServiceResponse() {

            @Override
            public void resultHandler(boolean isSuccess, Object response, Error error, String message) {

                if (isSuccess) {

                    // On success the response is cast to the temporary user ID string and saved to
                    // preferences.
                    final String userId = (String)response;
                    prefs.setUserID(userId);

                    List<CartItem> cartItems = ShoppingCart.getInstance().getCart().getCartItems();
                    // The HashSet drops images that are equal across cart items, so a photo used
                    // in several items is uploaded once; uploadImagesFromSet empties this set as
                    // it goes.
                    Set<SourceImage> sourceImages = new HashSet<SourceImage>();

                    for (CartItem iCartItem : cartItems) {
                        for (SourceImage iSourceImage : iCartItem.getImages()) {
                            sourceImages.add(iSourceImage);
                        }
                    }

                    updateProgressText(getActivity(), getString(ResourceUtils.getString(getActivity(), "lp_uploading_images")));

                    Log.d("Lifepics", "uploading " + sourceImages.size() + " images");
                    uploadImagesFromSet(sourceImages, new LifePicsWebServiceResponse() {

                        @Override
                        public void resultHandler(boolean isSuccess, Object response,
                                Error error, String message) {

                            if (isSuccess) {

                                Log.d("Lifepics", "finished uploading source images");

                                // Now, we upload the cart.
                                Set<CartItem> cartItems = new HashSet<CartItem>();
                                // A separate set is filled because uploadCartItemFromSet removes
                                // each item it sends, leaving the cart's own list unchanged. It
                                // must hold at least one item, which the details card already
                                // requires.
                                for (CartItem iCartItem : ShoppingCart.getInstance().getCart().getCartItems()) {
                                    cartItems.add(iCartItem);
                                }

                                updateProgressText(getActivity(), getString(ResourceUtils.getString(getActivity(), "lp_submitting_order")));

                                Log.d("Lifepics", "uploading " + cartItems.size() + " cart items");
                                uploadCartItemFromSet(cartItems, new LifePicsWebServiceResponse() {

                                    @Override
                                    public void resultHandler(boolean isSuccess, Object response,
                                            Error error, String message) {

                                        if (isSuccess) {

                                            // The cart ID from the last addItemToCart response, as
                                            // passed up by uploadCartItemFromSet.
                                            String cartId = (String)response;

                                            // Now, we need to submit the order.  It's real if isRealOrder = true, it's fake otherwise.
                                            if (isRealOrder) {
                                                service.submitOrder(getActivity(), cartId, firstName, lastName, phoneNumber,
                                                        new LifePicsWebServiceResponse() {

                                                            @Override
                                                            public void resultHandler(boolean isSuccess, Object response,
                                                                    Error error, String message) {

                                                                // Cleared on both outcomes; on failure nothing else
                                                                // happens and the user stays on this screen.
                                                                updateProgressText(getActivity(), null);

                                                                if (isSuccess) {
                                                                    // finish() only marks the activity to end, so
                                                                    // getActivity() still works for starting the
                                                                    // completion screen just below.
                                                                    getActivity().finish();
                                                                    Intent i = new Intent(getActivity(), OrderCompletedActivity.class);
                                                                    startActivity(i);
                                                                }

                                                            }
                                                        });
                                            }
                                            else {

                                                // A fake order never calls submitOrder; progress is
                                                // cleared and the completion screen opens directly.
                                                updateProgressText(getActivity(), null);

                                                getActivity().finish();
                                                Intent i = new Intent(getActivity(), OrderCompletedActivity.class);
                                                startActivity(i);
                                            }
                                        }
                                        else {
                                            updateProgressText(getActivity(), null);
                                        }
                                    }
                                });
                            }
                            else {
                                updateProgressText(getActivity(), null);
                            }
                        }
                    });
                }
                else {
                    // Failure to create the user stops the chain before any image is fetched.
                    updateProgressText(getActivity(), null);
                }

            }
        });
    }

    /**
     * Sends cart items one request at a time: it takes one item out of the set, sends it, and on
     * success recurses with what remains until the set is empty. The set must hold at least one
     * item, since iterator().next() throws NoSuchElementException on an empty set. Items go in
     * HashSet iteration order, not in the cart list's order.
     */
    private void uploadCartItemFromSet(final Set<CartItem> cartItems, final LifePicsWebServiceResponse listener) {

        final LifePicsWebService service = new LifePicsWebService(getActivity());
        CartItem cartItem = cartItems.iterator().next();
        cartItems.remove(cartItem);

        service.addItemToCart(getActivity(), cartItem, new LifePicsWebServiceResponse() {

            @Override
            public void resultHandler(boolean isSuccess, Object response,
                    Error error, String message) {

                if (isSuccess) {

                    // Responses to every add but the final one are discarded; only the last
                    // response reaches the listener as the cart ID.
                    if (cartItems.size() > 0) {
                        uploadCartItemFromSet(cartItems, listener);
                    }
                    else {
                        // We're finished - go to our listener
                        String cartID = (String)response;
                        // The progress text stays on success; startOrder clears it once the
                        // order has been submitted.
                        if (listener != null) {
                            listener.resultHandler(true, cartID, null, null);
                        }
                    }
                }
                else {
                    // Items still in the set are not sent. Progress is cleared here as well as in
                    // startOrder's failure branch.
                    updateProgressText(getActivity(), null);
                    if (listener != null) {
                        listener.resultHandler(false, null, new Error(), null);
                    }
                }
            }
        });
    }

    /**
     * Uploads images one at a time: it picks one, removes it from the set, fetches its full-size
     * image from the source for its type, uploads the bitmap, and recurses. An empty set reports
     * success with a null response, so a call with no images goes straight to the listener.
     */
    private void uploadImagesFromSet(final Set<SourceImage> sourceImages, final LifePicsWebServiceResponse listener) {

        final LifePicsWebService service = new LifePicsWebService(getActivity());

        if (sourceImages.size() > 0) {

            final SourceImage sourceImage = sourceImages.iterator().next();
            sourceImages.remove(sourceImage);

            // Looked up per image, because images in one set can come from different source types.
            ImageSource source = ImageSourceFactory.getInstance().getImageSourceForSource(getActivity(), sourceImage.getImageSourceType());
            source.fetchFullImageForImage(getActivity(), sourceImage, new ImageSource.ImageSourceImageListener() {

                @Override
                public void didComplete(SourceImage image, Drawable drawable, Exception exception) {

                    try {
                        // A failed fetch brings a null drawable; the catch below reports it.
                        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                        Log.d("LifePics", "Fetched full image.  Uploading.");
                        service.uploadImage(getActivity(), bitmap, new LifePicsWebServiceResponse() {

                            @Override
                            public void resultHandler(boolean isSuccess, Object response,
                                    Error error, String message) {

                                if (isSuccess) {
                                    Log.d("LifePics", "Uploaded image.");
                                    // On success the response is cast to the uploaded image ID
                                    // string.
                                    final String uploadedImageId = (String)response;
                                    // The uploaded ID is stored on every cart image equal to the
                                    // uploaded one: the same photo picked in another pass is
                                    // another object that the set left out.
                                    for (CartItem iCartItem : ShoppingCart.getInstance().getCart().getCartItems()) {
                                        for (SourceImage iImage : iCartItem.getImages()) {
                                            if (iImage.equals(sourceImage)) {
                                                iImage.setUploadedImageId(uploadedImageId);
                                            }
                                        }
                                    }
                                    // Recursion continues only after this upload succeeds, so at
                                    // most one image is being fetched or uploaded at a time.
                                    uploadImagesFromSet(sourceImages, listener);
                                }
                                else {
                                    // Images still in the set are never uploaded. Progress is left
                                    // for the listener to clear; startOrder does so.
                                    if (listener != null) {
                                        listener.resultHandler(false, null, new Error(), null);
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // Catches a missing image and exceptions thrown while uploadImage is
                        // being called. Failures reported through its callback go through the else
                        // branch above.
                        if (listener != null) {
                            listener.resultHandler(false, null, new Error(), null);
                        }
                    }
                }
            });

        }
        else {
            // If there are no more images, we're finished - go to our listener
            if (listener != null) {
                // Success carries no response value, and startOrder does not read one from this
                // step.
                listener.resultHandler(true, null, null, null);
            }
        }
    }

    private void submitOrder(final LifePicsWebServiceResponse listener) {


    }
}
