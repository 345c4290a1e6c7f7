/*
 * Shows the photos of one folder from one image source in a grid and lets the user select them
 * into the shopping cart. createFragment stores the source's type and the folder as arguments.
 * onCreateView reads the folder, and configureView then resolves the source from the type,
 * installs an empty adapter and requests the first batch of images. Tapping a photo toggles it in
 * the cart's selected images, then refreshes the cart status and the grid. Tapping the trailing
 * cell fetches and appends more images, and a long press opens the full-size viewer at that photo.
 * Fetch results come back through listeners and are applied on the UI thread, and only while the
 * fragment still has an activity.
 */
package com.calriria.lifepics.order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calriria.lifepics.model.purchases.SelectedImages;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceFolder;
import com.calriria.lifepics.model.sources.SourceImage;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoImagesFragment extends BaseOrderFragment {

    private static final String ARG_IMAGE_SOURCE = "ARG_IMAGE_SOURCE";
    private static final String ARG_FOLDER = "ARG_FOLDER";

    private GridView mGridView;

    private PhotoImagesAdapter mPhotoImagesAdapter;

    private ShoppingCart mImageSelectionGroup;
    private SourceFolder mSourceFolder;

    public static PhotoImagesFragment createFragment(ImageSource imageSource, SourceFolder folder) {
        PhotoImagesFragment f = new PhotoImagesFragment();

        Bundle args = new Bundle();
        // Only the source's type is stored; configureView turns it back into a source through the
        // factory.
        args.putSerializable(ARG_IMAGE_SOURCE, imageSource.getType());
        args.putSerializable(ARG_FOLDER, folder);
        f.setArguments(args);

        return f;
    }

    public PhotoImagesFragment() {
        super();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_photo_images"), null);
        v.setTag(OrderActivity.ORDER_MODE_PHOTO_PHOTOS);

        mGridView = (GridView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_grid"));

        // Must be read before configureView, because the fetches there pass mSourceFolder.
        mSourceFolder = (SourceFolder) getArguments().getSerializable(ARG_FOLDER);

        configureView();

        // The fragment instance survives activity recreation. Each new view still runs
        // configureView again, which builds a new adapter and requests the first batch again.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void onResume() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("Photos");
        super.onResume();
    }

    @SuppressWarnings("ConstantConditions")
    private void configureView() {
        ImageSource.SourceType sourceType = (ImageSource.SourceType) getArguments().getSerializable(ARG_IMAGE_SOURCE);
        // The adapter and listeners below share this one source for the life of the view.
        final ImageSource imageSource = ImageSourceFactory.getInstance().getImageSourceForSource(getActivity(), sourceType);

        // Starts from an empty, modifiable list that the fetch callbacks fill later.
        mPhotoImagesAdapter = new PhotoImagesAdapter(getActivity(), imageSource, new ArrayList<SourceImage>());
        mGridView.setAdapter(mPhotoImagesAdapter);

        // Fetch images
        if (imageSource != null) {
            // The flag is true on this initial load and false when the trailing cell asks for
            // more.
            imageSource.fetchNextImagesForFolder(getActivity(), mSourceFolder, true, new ImageSource.ImageSourceImagesListener() {
                @Override
                public void didComplete(SourceFolder folder, final List<SourceImage> sourceImages, final Exception ex) {
                    // A fragment that has left its activity has no grid to fill.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // The listener's thread is not relied on. runOnUiThread posts the work to the
                    // main thread, or runs it at once when already there, so the adapter only
                    // changes on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ex != null) {
                                AlertUtils.showSimpleAlert(activity, ResourceUtils.getString(activity, "lp_photos_not_loaded_title"), ResourceUtils.getString(activity, "lp_photos_not_loaded"));
                            }
                            // Replaces the whole contents even after an error alert, so the grid
                            // shows exactly what this first fetch returned.
                            mPhotoImagesAdapter.clearAndAddAll(sourceImages);
                        }
                    });
                }
            });
        }

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only photo cells open the viewer. Returning false for the trailing cell leaves
                // the long press unconsumed.
                if (mPhotoImagesAdapter.getItemViewType(position) == 0) {
                    // Photos occupy positions 0 to size−1, so position is also the index into the
                    // list. The cast relies on the adapter's list being the ArrayList created in
                    // configureView.
                    FullSizePhotoImagesFragment f = FullSizePhotoImagesFragment.createFragment((ArrayList<SourceImage>) mPhotoImagesAdapter.getSourceImages(), position);
                    ((OrderActivity) getActivity()).pushFragment(f);
                    ((OrderActivity) getActivity()).showActionBar(false);

                    // Consuming the long press keeps the normal click listener from also toggling
                    // the selection.
                    return true;
                }

                return false;
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (mPhotoImagesAdapter.getItemViewType(position) == 0) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Finds whichever fragment currently occupies the lp_fragment_children
                    // container and passes it to updateCartStatus.
                    BaseOrderFragment f = (BaseOrderFragment) fm.findFragmentById(ResourceUtils.getId(getActivity(), "lp_fragment_children"));

                    SelectedImages selectedImages = ShoppingCart.getInstance().getSelectedImages();
                    SourceImage image = mPhotoImagesAdapter.getItem(position);

                    // Tapping toggles the selection: a selected photo is removed and an unselected
                    // one is added.
                    if (selectedImages.containsImage(image)) {
                        selectedImages.removeImage(image);
                    } else {
                        selectedImages.addImage(image);
                    }

                    ((OrderActivity) getActivity()).updateCartStatus(f);
                    // Redraws the cells so getView re-reads the selection and shows or hides the
                    // check overlay.
                    mPhotoImagesAdapter.notifyDataSetChanged();
                } else {
                    // Any tap that is not on a photo is on the trailing cell, so it requests the
                    // next batch for the same folder.
                    if (imageSource != null) {
                        imageSource.fetchNextImagesForFolder(getActivity(), mSourceFolder, false, new ImageSource.ImageSourceImagesListener() {
                            @Override
                            public void didComplete(SourceFolder folder, final List<SourceImage> sourceImages, final Exception ex) {
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ex != null) {
                                            AlertUtils.showSimpleAlert(activity, ResourceUtils.getString(activity, "lp_photos_not_loaded_title"), ResourceUtils.getString(activity, "lp_photos_not_loaded"));
                                        }
                                        // Appends after the existing photos. getCount grows with
                                        // the list, and the trailing cell moves to the new end.
                                        if (sourceImages != null) {
                                            mPhotoImagesAdapter.addAll(sourceImages);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the arguments rather than mSourceFolder, so it works even before onCreateView has run.
     */
    public SourceFolder getSourceFolder() {
        return (SourceFolder) getArguments().getSerializable(ARG_FOLDER);
    }

    @Override
    public int getOrderMode() {
        return OrderActivity.ORDER_MODE_PHOTO_PHOTOS;
    }

    @Override
    public boolean orderShouldAdvance() {
        // Advancing is never blocked from this screen.
        return true;
    }

}
