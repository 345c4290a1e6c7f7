/*
 * Lists the image sources that the factory reports as configured and starts photo selection from
 * the one the user taps. An authenticated source starts selection at once. An unauthenticated
 * source that can authenticate runs authentication first and starts selection only on success. Any
 * other source ignores the tap. The title is set on resume, and the fragment instance is retained
 * across activity recreation.
 */
package com.calriria.lifepics.order;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calriria.lifepics.listeners.ImageSourceAuthenticationListener;
import com.calriria.lifepics.model.purchases.ShoppingCart;
import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.List;

public class PhotoSourcesFragment extends BaseOrderFragment {

    private ListView mListView;

    private PhotoSourcesAdapter mPhotoSourcesAdapter;

    private ShoppingCart mImageSelectionGroup;

    public static PhotoSourcesFragment createFragment() {
        return new PhotoSourcesFragment();
    }

    public PhotoSourcesFragment() {
        super();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceUtils.getLayout(getActivity(), "lp_fragment_photo_sources"), null);
        v.setTag(OrderActivity.ORDER_MODE_PHOTO_SOURCES);

        mListView = (ListView) v.findViewById(ResourceUtils.getId(getActivity(), "lp_photo_sources_list"));

        configureView();

        setRetainInstance(true);
        return v;
    }

    @Override
    public void onResume() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("Sources");
        super.onResume();
    }

    private void configureView() {
        // The list is built again each time the view is created, so the rows reflect the sources
        // configured at that moment.
        List<ImageSource> sources = new ImageSourceFactory().getAllConfiguredImageSources(getActivity());
        mPhotoSourcesAdapter = new PhotoSourcesAdapter(getActivity(), sources);
        mListView.setAdapter(mPhotoSourcesAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                final ImageSource imageSource = mPhotoSourcesAdapter.getItem(position);
                // Captured as final so the authentication callback can start selection with the
                // same activity; the cast requires an OrderActivity host.
                final OrderActivity activity = (OrderActivity) getActivity();

                if (imageSource.isAuthenticated()) {
                    imageSource.startImageSelection(activity);
                } else if (imageSource.isAuthenticatable()) {
                    imageSource.authenticate(getActivity(), new ImageSourceAuthenticationListener() {
                        @Override
                        public void hasAuthentication(boolean isAuthenticated) {
                            // A failed authentication does nothing further: no selection starts
                            // and no message is shown.
                            if (isAuthenticated) {
                                imageSource.startImageSelection(activity);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getOrderMode() {
        return OrderActivity.ORDER_MODE_PHOTO_SOURCES;
    }

    @Override
    public boolean orderShouldAdvance() {
        // Advancing is never blocked from this screen.
        return true;
    }

}
