/*
 * Backs a ViewPager of full-size photos. The pager asks getItem for a fragment for each position,
 * and each fragment carries its SourceImage in its arguments. When a fragment creates its view, it
 * looks up the image's source by type through ImageSourceFactory and asks it to fetch the full
 * image. FragmentStatePagerAdapter drops distant pages and rebuilds them later, so everything a
 * page needs is kept in its arguments rather than in fields.
 */
package com.calriria.lifepics.adapters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calriria.lifepics.model.sources.ImageSource;
import com.calriria.lifepics.model.sources.ImageSourceFactory;
import com.calriria.lifepics.model.sources.SourceImage;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per image; each page shows the full-size image fetched from the image's source.
 */
public class FullSizeImagePageAdapter extends FragmentStatePagerAdapter {

    /**
     * The list passed to the constructor, kept by reference; getImages returns that same list, and
     * getCount reads its current size.
     */
    private List<SourceImage> mImages;

    public FullSizeImagePageAdapter(FragmentManager fm, ArrayList<SourceImage> images) {
        super(fm);
        mImages = images;
    }

    public List<SourceImage> getImages() {
        return mImages;
    }

    @Override
    public Fragment getItem(int position) {
        return FullSizeImageFragment.createFragment(mImages.get(position));
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    public static class FullSizeImageFragment extends Fragment {

        private static final String ARG_SOURCE_IMAGE = "ARG_SOURCE_IMAGE";

        /**
         * Putting the image in the arguments lets the system re-create the page after a
         * configuration change; SourceImage must be Serializable for putSerializable.
         */
        public static FullSizeImageFragment createFragment(SourceImage image) {
            FullSizeImageFragment f = new FullSizeImageFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_SOURCE_IMAGE, image);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            SourceImage image = (SourceImage) getArguments().getSerializable(ARG_SOURCE_IMAGE);
            ImageSource imageSource = ImageSourceFactory.getInstance().getImageSourceForSource(getActivity(), image.getImageSourceType());
            imageSource.fetchFullImageForImage(getActivity(), image, new ImageSource.ImageSourceImageListener() {
                @Override
                public void didComplete(SourceImage image, final Drawable drawable, Exception error) {
                    // The listener may be called off the main thread, so the drawable is set
                    // through View.post, which runs it on the UI thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }
            });

            return imageView;
        }
    }
}
