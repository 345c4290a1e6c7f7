/*
 * Serves a fixed set of images from an ImageDataSource given at construction, with no sign-in and
 * a single page of results. fetchNextImagesForFolder asks the data source for its image
 * representations and turns each one into a SourceImage. That image carries the representation
 * itself as user info, along with its full size. Thumbnail and full-image requests later cast that
 * user info back and pass it to the data source. Each request uses its own
 * ImageRepresentationListener, and only the callback that matches the request does anything.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calriria.lifepics.model.sources.seeded.ImageDataSource;
import com.calriria.lifepics.model.sources.seeded.ImageRepresentation;
import com.calriria.lifepics.model.sources.seeded.ImageRepresentationListener;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.order.PhotoImagesFragment;

import java.util.ArrayList;
import java.util.List;

public class SeededImageSource extends ImageSource {
	/**
	 * Stays null when the no-argument constructor is used. In that case isConfigured reports
	 * false, getName returns an empty string and getIcon returns null.
	 */
	private ImageDataSource mImageDataSource;

	public SeededImageSource() {
	}
	
	public SeededImageSource(Context context, ImageDataSource imageDataSource) {
		mImageDataSource = imageDataSource;
	}
	
	@Override
	public SourceType getType() {
		return SourceType.SOURCE_TYPE_SEEDED;
	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public boolean isConfigured() {
		return mImageDataSource != null;
	}
	
	@Override
	public String getName(Context context) {
		return mImageDataSource != null ? mImageDataSource.getName(context) : "";
	}

	@Override
	public boolean isMoreFolders() {
		return false;
	}

	@Override
	public boolean isMoreImages() {
		// All images arrive in one callback, so there is never a further page.
		return false;
	}

	@Override
	public Drawable getIcon(Context context) {
		return mImageDataSource != null ? mImageDataSource.getIcon(context) : null;
	}

	@Override
	public void startImageSelection(OrderActivity activity) {  
		if (activity != null) {
			PhotoImagesFragment f = PhotoImagesFragment.createFragment(this, null);
			activity.pushFragment(f);
		}
	}

	@Override
	public void fetchNextImagesForFolder(final Activity context, final SourceFolder folder, final boolean reset, final ImageSourceImagesListener listener) {
		// Each call returns the data source's full set whatever reset says; the folder is only
		// handed back to the listener.
		final ArrayList<SourceImage> images = new ArrayList<SourceImage>();
		mImageDataSource.getImageRepresentations(context, new ImageRepresentationListener() {
			@Override
			public void imageRepresentationsLoaded(List<ImageRepresentation> imageRepresentations) {
				for (ImageRepresentation iImageRepresentation : imageRepresentations) {
					SourceImage image = new SourceImage();
					// SourceImage equality uses this id alone, so two representations with the
					// same full representation count as the same image.
					image.setImageId("seed:" + iImageRepresentation.getFullRepresentation());
					image.setImageSourceType(getType());
					image.setUserInfo(iImageRepresentation);
					
					// The Rect's right and bottom are read as width and height, which assumes a
					// rect at the origin; for example, Rect(0, 0, 800, 600) gives 800 by 600.
					Rect size = mImageDataSource.getFullImageSizeForImageRepresentation(context, iImageRepresentation);
					image.setFullImageWidth(size.right);
					image.setFullImageHeight(size.bottom);
					
					images.add(image);
				}
				
				if (listener != null) {
					listener.didComplete(folder, images, null);
				}
			}

			@Override
			public void thumbnailLoaded(Drawable image) {
			}

			@Override
			public void fullSizeLoaded(Drawable image) {
			}
		});
	}

	@Override 
	public void fetchThumbnailForImage(Context context, SourceImage sourceImage, final ImageView imageView, boolean confirmDestination) {
		// The user info was stored as an ImageRepresentation by fetchNextImagesForFolder, which is
		// what makes this cast hold for images from this source.
		mImageDataSource.fetchThumbnailForImageRepresentation(context, (ImageRepresentation) sourceImage.getUserInfo(), new ImageRepresentationListener() {
			@Override
			public void imageRepresentationsLoaded(List<ImageRepresentation> imageRepresentations) {
			}

			@Override
			public void thumbnailLoaded(Drawable image) {
				imageView.setImageDrawable(image);
			}

			@Override
			public void fullSizeLoaded(Drawable image) {
			}
		});
	}

	@Override
	public void fetchFullImageForImage(Context context, final SourceImage sourceImage, final ImageSourceImageListener listener) {
		mImageDataSource.fetchFullSizeImageRepresentation(context, (ImageRepresentation) sourceImage.getUserInfo(), new ImageRepresentationListener() {
			@Override
			public void imageRepresentationsLoaded(List<ImageRepresentation> imageRepresentations) {
			}

			@Override
			public void thumbnailLoaded(Drawable image) {
			}

			@Override
			public void fullSizeLoaded(Drawable image) {
				if (listener != null) {
					// The error argument is always null on this path.
					listener.didComplete(sourceImage, image, null);
				}
			}
		});
	}
}
