/*
 * Shows an image source's albums in a grid and lets the user page through them. configureView
 * resolves the source from its stored type and fills the adapter with the first page, using reset
 * true. A tap either opens the album as a PhotoImagesFragment through OrderActivity or, on the
 * trailing cell, appends the next page. Whether that trailing cell exists comes from the source's
 * isMoreFolders, so the paging state lives in the ImageSource and not here. Callbacks may arrive
 * off the main thread or after the fragment has detached, and each one checks for that before
 * touching the adapter.
 */
package com.calriria.lifepics.order;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calriria.lifepics.adapters.EnhancedArrayAdapter;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceFolder;
import com.calriria.lifepics.utils.AlertUtils;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one image source's albums. A "load more" cell follows the last album while the source
 * has more, and tapping an album opens its photos.
 */
public class PhotoAlbumsFragment extends BaseOrderFragment {

    /**
     * Arguments key that holds the SourceType enum.
     */
    private static final String ARG_IMAGE_SOURCE = "ARG_IMAGE_SOURCE";

    private GridView mGridView;
    /**
     * Built in configureView; the fetch callbacks and the click listener reach it through this
     * field.
     */
    private PhotoAlbumsAdapter mPhotoAlbumsAdapter;

    /**
     * Only the source type is stored; the source comes back from the factory, as in
     * PhotoImagesFragment.
     */
    public static PhotoAlbumsFragment createFragment(ImageSource imageSource) {
        PhotoAlbumsFragment f = new PhotoAlbumsFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE_SOURCE, imageSource.getType());
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_photo_images"), null);
        // The root view is tagged with this step's order mode, the same value getOrderMode
        // returns.
        v.setTag(OrderActivity.ORDER_MODE_PHOTO_ALBUMS);

        mGridView = (GridView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_grid"));

        configureView();

        // This keeps the fragment object across configuration changes, but onCreateView still runs
        // again for the new activity, rebuilding the adapter and fetching the first page again.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void onResume() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("Albums");
        super.onResume();
    }

    private void configureView() {
        // Turns the stored SourceType back into an ImageSource through the factory, the same way
        // FullSizeImageFragment does.
        ImageSource.SourceType sourceType = (ImageSource.SourceType) getArguments().getSerializable(ARG_IMAGE_SOURCE);
        final ImageSource imageSource = ImageSourceFactory.getInstance().getImageSourceForSource(getActivity(), sourceType);

        mPhotoAlbumsAdapter = new PhotoAlbumsAdapter(getActivity(), imageSource);
        mGridView.setAdapter(mPhotoAlbumsAdapter);

        // reset true restarts paging from the first page; this matches clearAndAddAll below, which
        // replaces the grid's contents instead of appending.
        imageSource.fetchNextFolders(getActivity(), true, new ImageSource.ImageSourceFoldersListener() {
            @Override
            public void didComplete(final List<SourceFolder> folders, final Exception error) {
                // A fragment that has left its activity has no grid to fill.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error an alert is shown, and the adapter is still replaced; null
                        // folders leave it empty.
                        if (error != null) {
                            AlertUtils.showSimpleAlert(activity, ResourceUtils.getString(activity, "lp_photos_not_loaded_title"), ResourceUtils.getString(activity, "lp_photos_not_loaded"));
                        }
                        mPhotoAlbumsAdapter.clearAndAddAll(folders);
                    }
                });
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Type 0 is an album; any other type is the load-more cell at position
                // super.getCount().
                if (mPhotoAlbumsAdapter.getItemViewType(position) == 0) {
                    SourceFolder folder = mPhotoAlbumsAdapter.getItem(position);
                    ((OrderActivity) getActivity()).pushFragment(PhotoImagesFragment.createFragment(imageSource, folder));
                } else {
                    // With no reset, the source continues from its last page. Results are appended
                    // with addAll, which refreshes the grid because clearAndAddAll turned
                    // notification back on.
                    imageSource.fetchNextFolders(getActivity(), new ImageSource.ImageSourceFoldersListener() {
                        @Override
                        public void didComplete(final List<SourceFolder> folders, final Exception error) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (error != null) {
                                        AlertUtils.showSimpleAlert(activity, ResourceUtils.getString(activity, "lp_photos_not_loaded_title"), ResourceUtils.getString(activity, "lp_photos_not_loaded"));
                                    }
                                    // A failed page may bring null folders, in which case the grid
                                    // keeps what it already has.
                                    if (folders != null) {
                                        mPhotoAlbumsAdapter.addAll(folders);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getOrderMode() {
        return OrderActivity.ORDER_MODE_PHOTO_ALBUMS;
    }

    @Override
    public boolean orderShouldAdvance() {
        return true;
    }

    /**
     * Album cells (type 0) show the cover and the name with its photo count; the "load more"
     * cell (type 1) is last while the source has more folders.
     */
    private static class PhotoAlbumsAdapter extends EnhancedArrayAdapter<SourceFolder> {

        /**
         * Consulted on every count and type query, so when isMoreFolders changes, the trailing
         * cell appears or vanishes on the next refresh.
         */
        private ImageSource mImageSource;

        public PhotoAlbumsAdapter(Context context, ImageSource imageSource) {
            super(context, 0, new ArrayList<SourceFolder>());
            mImageSource = imageSource;
        }

        @Override
        public int getCount() {
            // Example: 5 folders with more to load give 6 cells, the sixth being load-more; with
            // none left, there are 5.
            return mImageSource.isMoreFolders() ? super.getCount() + 1 : super.getCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the grid recycle album cells and the load-more cell separately,
            // so convertView matches the type being asked for.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // super.getCount() counts only albums; using the overridden getCount here would
            // include the extra cell, and the position would never match.
            return (mImageSource.isMoreFolders() && position == super.getCount()) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (getItemViewType(position) == 1) {
                // The load-more cell has no data to bind, so a recycled one is returned unchanged.
                return convertView != null ? convertView : inflater.inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_photo_image_more"), null);
            }

            if (convertView == null) {
                convertView = inflater.inflate(ResourceUtils.getLayout(getContext(), "lp_list_item_photo_source"), null);
            }

            SourceFolder folder = getItem(position);
            ImageView coverImageView = (ImageView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_img_icon"));
            TextView titleTextView = (TextView) convertView.findViewById(ResourceUtils.getId(getContext(), "lp_txt_title"));

            titleTextView.setText(folder.getName() + " (" + folder.getPhotoCount() + ")");
            // Clearing first keeps a recycled cell from showing the previous album's cover until
            // the new thumbnail arrives.
            coverImageView.setImageDrawable(null);
            mImageSource.fetchThumbnailForFolder(getContext(), folder, coverImageView);

            return convertView;
        }
    }
}
