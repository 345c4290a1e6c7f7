/*
 * Lets the user pick photos from their Instagram account. authenticate shows a login dialog that
 * cannot be cancelled; its listener takes the access token from the redirect URL and stores it in
 * the private shared preferences file "ig", and isAuthenticated and every fetch read it back from
 * there. fetchNextImagesForFolder starts a new background thread that loads either the user's
 * recent media or the page at the stored next-page URL. It turns each post into a SourceImage and
 * hands the list, or the exception, to the listener on that thread. mNextPageUrl is the state
 * shared between calls: each response sets it, reset clears it, and isMoreImages reports on it.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.blinxbox.restig.auth.DialogError;
import com.blinxbox.restig.auth.InstagramAuthDialog;
import com.blinxbox.restinstagram.DefaultInstagramClient;
import com.blinxbox.restinstagram.InstagramClient;
import com.blinxbox.restinstagram.InstagramCollection;
import com.blinxbox.restinstagram.types.MediaPost;
import com.calriria.lifepics.listeners.ImageSourceAuthenticationListener;
import com.calriria.lifepics.order.OrderActivity;
import com.calriria.lifepics.order.PhotoImagesFragment;
import com.calriria.lifepics.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class InstagramImageSource extends ImageSource {
	/**
	 * Read once from a string resource when the object is built; if it stays null, isConfigured
	 * reports false.
	 */
	private String mInstagramKey;
	/**
	 * Kept for the object's whole life, because every token read and write goes through its shared
	 * preferences.
	 */
	private Context mContext;
	/**
	 * Holds the next-page URL from the last response. Null means the next fetch starts from the
	 * first page and isMoreImages reports false.
	 */
	private String mNextPageUrl;
	private ImageSourceAuthenticationListener mAuthListener;

	public InstagramImageSource(Context context) {
		mContext = context;
		mInstagramKey = ResourceUtils.getFullString(context, "lp_instagram_key",  null);
	}

	@Override
	public SourceType getType() {
		return SourceType.SOURCE_TYPE_INSTAGRAM;
	}

	@Override
	public boolean isAuthenticated() {
		// Only checks that some token is stored; the token is not checked against the service
		// here.
		return getAccessToken() != null;
	}

	@Override
	public boolean isConfigured() {
		return mInstagramKey != null;
	}

	@Override
	public String getName(Context context) {
		return "Instagram";
	}

	@Override
	public boolean isMoreFolders() {
		return false;
	}

	@Override
	public boolean isMoreImages() {
		return mNextPageUrl != null;
	}
	
	@Override
	public Drawable getIcon(Context context) {
		return context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_source_instagram"));
	}

	@Override
	public boolean isAuthenticatable() {
		return true;
	}

	@Override
	public void authenticate(Activity activity, ImageSourceAuthenticationListener listener) {
		// Kept in a field because the dialog reports back through InstagramDialogListener, not to
		// this call.
		mAuthListener = listener;
		
		InstagramDialogListener dialogListener = new InstagramDialogListener();
		InstagramAuthDialog dialog = new InstagramAuthDialog(activity, dialogListener, mInstagramKey, "likes", "comments");
		// The back key cannot dismiss the dialog, so it ends only through the listener's callbacks.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	public void logOut() {
		super.logOut();
	}

	@Override
	public void startImageSelection(OrderActivity activity) {  
		// With a null activity the call does nothing.
		if (activity != null) {
			PhotoImagesFragment f = PhotoImagesFragment.createFragment(this, null);
			activity.pushFragment(f);
		}
	}

	@Override
	public void fetchNextImagesForFolder(final Activity context, final SourceFolder folder, boolean reset, final ImageSourceImagesListener listener) {
		// Clearing the cursor sends the branch below back to the first page of recent media.
		if (reset) {
			mNextPageUrl = null;
		}
		
		// A null cursor comes from reset, from a new object, or from a response with no further
		// page; each of these fetches the first page again.
		if (mNextPageUrl == null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String accessToken = getAccessToken();
						InstagramClient userClient = new DefaultInstagramClient(mInstagramKey, accessToken);
						List<SourceImage> sourceImages = new ArrayList<SourceImage>();

						String endPoint = "users/self/media/recent";
						InstagramCollection<MediaPost> posts = userClient.fetchCollection(endPoint, MediaPost.class);
						// The cursor moves forward before the posts are mapped, so if mapping then
						// throws, the next call still goes on to the following page.
						mNextPageUrl = posts.getNextPageUrl();

						for (MediaPost iPost : posts.getData()) {
							SourceImage sourceImage = new SourceImage();
							sourceImage.setImageId(iPost.getId());
							sourceImage.setImageSourceType(getType());

							// The thumbnail URL feeds the selection grid, and the
							// standard-resolution URL and size describe the full image.
							sourceImage.setThumbnailUrl(iPost.getImages().getThumbnail().getUrl());
							sourceImage.setFullUrl(iPost.getImages().getStandardResolution().getUrl());
							sourceImage.setFullImageWidth(iPost.getImages().getStandardResolution().getWidth());
							sourceImage.setFullImageHeight(iPost.getImages().getStandardResolution().getHeight());

							sourceImages.add(sourceImage);
						}

						if (listener != null) {
							// This runs on the worker thread, so the listener must move any UI
							// work to the main thread itself. The folder argument is passed on as
							// null.
							listener.didComplete(null, sourceImages, null);
						}
					} catch (Exception ex) {
						// A failed fetch reaches the listener instead of ending the app.
						if (listener != null) {
							listener.didComplete(null, null, ex);
						}
					}
				}
			});

			t.start();
		} else {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String accessToken = InstagramImageSource.this.getAccessToken();
						InstagramClient userClient = new DefaultInstagramClient(mInstagramKey, accessToken);
						List<SourceImage> sourceImages = new ArrayList<SourceImage>();

						// The stored next-page URL is a full address, and it is given to the
						// client in place of a relative endpoint.
						String endPoint = mNextPageUrl;
						InstagramCollection<MediaPost> posts = userClient.fetchCollection(endPoint, MediaPost.class);
						mNextPageUrl = posts.getNextPageUrl();

						for (MediaPost iPost : posts.getData()) {
							SourceImage sourceImage = new SourceImage();
							sourceImage.setImageId(iPost.getId());

							sourceImage.setImageSourceType(SourceType.SOURCE_TYPE_INSTAGRAM);
							sourceImage.setThumbnailUrl(iPost.getImages().getThumbnail().getUrl());
							sourceImage.setFullUrl(iPost.getImages().getStandardResolution().getUrl());
							sourceImage.setFullImageWidth(iPost.getImages().getStandardResolution().getWidth());
							sourceImage.setFullImageHeight(iPost.getImages().getStandardResolution().getHeight());

							sourceImages.add(sourceImage);
						}

						if (listener != null) {
							listener.didComplete(null, sourceImages, null);
						}
					} catch (Exception ex) {
						// A failed fetch reaches the listener instead of ending the app.
						if (listener != null) {
							listener.didComplete(null, null, ex);
						}
					}
				}
			});

			t.start();
		}
	}

	/**
	 * Of the three callbacks, only onError does anything, so the listener saved by authenticate
	 * hears the result only from there.
	 */
	private class InstagramDialogListener implements InstagramAuthDialog.DialogListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onError(DialogError error) {
			// The access token is read from the failing redirect URL
			String url = error.getFailingUrl();
			if (url != null) {
				// For a failing URL ending in "#access_token=abc", the split gives two pieces and
				// "abc" becomes the token; any text after the marker stays part of the token.
				String[] tokens = url.split("access_token=");
				if (tokens.length > 1) {
					String accessToken = tokens[1];

					SharedPreferences prefs = mContext.getSharedPreferences("ig", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("access_token", accessToken);
					// commit writes synchronously, so getAccessToken and isAuthenticated see the
					// new token as soon as the listener is told.
					editor.commit();

					if (mAuthListener != null) {
						mAuthListener.hasAuthentication(true);
					}
				} else {
					// A URL without the marker counts as a failed sign-in.
					if (mAuthListener != null) {
						mAuthListener.hasAuthentication(false);
					}
				}
			} else {
				if (mAuthListener != null) {
					mAuthListener.hasAuthentication(false);
				}
			}
		}
	}

	/**
	 * Returns null when no token was ever stored, and isAuthenticated treats that as signed out.
	 */
	private String getAccessToken() {
		SharedPreferences prefs = mContext.getSharedPreferences("ig", Context.MODE_PRIVATE);
		return prefs.getString("access_token", null);
	}
}
