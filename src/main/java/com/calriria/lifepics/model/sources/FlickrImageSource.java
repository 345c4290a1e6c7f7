/*
 * Connects the app to a user's Flickr account and pages through their photo sets and the photos in
 * each set. Sign-in takes two steps. First, authenticate fetches a request token, stores it and
 * opens the browser. Later, completeAuthentication trades the browser's verifier for an access
 * token and the user id. All three values are kept in the private "auth" preferences that
 * isAuthenticated reads. Folder and image fetches run as background tasks that share the page
 * counters on this instance, so a new listing must pass reset, and each delivered page moves its
 * counter on for the next call.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.gmail.yuyang226.flickr.Flickr;
import com.gmail.yuyang226.flickr.auth.Permission;
import com.gmail.yuyang226.flickr.oauth.OAuthToken;
import com.gmail.yuyang226.flickr.photos.Photo;
import com.gmail.yuyang226.flickr.photos.PhotoList;
import com.gmail.yuyang226.flickr.photosets.Photoset;
import com.gmail.yuyang226.flickr.photosets.Photosets;
import com.calriria.lifepics.listeners.ImageSourceAuthenticationListener;
import com.calriria.lifepics.utils.ResourceUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FlickrImageSource extends ImageSource {

    /**
     * Number of sets or photos asked for in each request; both listings use it.
     */
    private static final int PAGE_SIZE = 75;

    /**
     * Key and secret come from string resources. If either is missing, mFlickr stays null and
     * isConfigured returns false.
     */
    private String mFlickrKey;
    private String mFlickrSecret;
    private Context mContext;
    private Flickr mFlickr;
    /**
     * 1-based number of the next page to request, compared with the total by isMoreFolders. With 3
     * pages in all, fetching page 3 moves the index to 4, and 4 <= 3 is false. Before any fetch
     * both values are 0, so isMoreFolders starts out true.
     */
    private int mNextFolderPageIndex;
    private int mTotalFolderPages;
    /**
     * Same scheme as the folder counters, but for the photos of one set; fetchNextImagesForFolder
     * with reset starts it again at 1 for a new folder.
     */
    private int mNextImagePageIndex;
    private int mTotalImagePages;
    /**
     * Static because the browser's callback reaches the factory's shared source (through
     * OrderActivity), while the sources list builds its own instances.
     */
    private static ImageSourceAuthenticationListener sAuthListener;

    public FlickrImageSource(Context context) {
        mContext = context;

        mFlickrKey = ResourceUtils.getFullString(context, "lp_flickr_key", null);
        mFlickrSecret = ResourceUtils.getFullString(context, "lp_flickr_secret", null);
        if(mFlickrKey != null && mFlickrSecret != null) {
            mFlickr = new Flickr(mFlickrKey, mFlickrSecret);
        }
    }

    @Override
    public SourceType getType() {
        return SourceType.SOURCE_TYPE_FLICKR;
    }

    @Override
    public boolean isAuthenticated() {
        // Authenticated only when both the token and its secret are stored, and the user id that
        // only the access token exchange stores: a request token left by a sign-in the user did
        // not complete does not count. getAuthToken returns an empty token rather than null.
        OAuthToken token = getAuthToken(mContext);
        return token.getOauthToken() != null && token.getOauthTokenSecret() != null
                && getUserId(mContext) != null;
    }

    @Override
    public void authenticate(Activity activity, ImageSourceAuthenticationListener listener) {
        // The callback scheme is built from the key, so the browser's redirect comes back as
        // flickr<key>://auth, which is then passed to completeAuthentication.
        String callBackUrl = "flickr" + mFlickrKey + "://auth";
        // Each sign-in overwrites the listener, so the latest caller receives the result of the
        // access token exchange.
        sAuthListener = listener;
        AuthenticateTask task = new AuthenticateTask(listener);
        task.execute(callBackUrl);
    }

    /**
     * Takes the browser's flickr<key>://auth callback: exchanges its verifier for the access token
     * off the main thread, stores the token and the user id, and tells the listener given to
     * authenticate.
     */
    public void completeAuthentication(Uri callback) {
        CompleteAuthenticationTask task = new CompleteAuthenticationTask();
        // The verifier arrives as the oauth_verifier query parameter of the callback URI.
        task.execute(callback.getQueryParameter("oauth_verifier"));
    }

    @Override
    public boolean isConfigured() {
        return mFlickrKey != null && mFlickrSecret != null;
    }

    @Override
    public String getName(Context context) {
        return "Flickr";
    }

    @Override
    public boolean isMoreFolders() {
        return mNextFolderPageIndex <= mTotalFolderPages;
    }

    @Override
    public boolean isMoreImages() {
        return mNextImagePageIndex <= mTotalImagePages;
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_source_flickr"));
    }

    @Override
    public void fetchNextFolders(Activity context, boolean reset, ImageSourceFoldersListener listener) {
        // Without reset, the listing goes on from the page after the last delivered one.
        if(reset) {
            mNextFolderPageIndex = 1;
        }

        FetchFoldersTask task = new FetchFoldersTask(context, listener);
        task.execute();
    }

    @Override
    public void fetchNextImagesForFolder(Activity context, SourceFolder folder, boolean reset, ImageSourceImagesListener listener) {
        if(reset) {
            mNextImagePageIndex = 1;
        }

        FetchImagesTask task = new FetchImagesTask(context, folder, listener);
        task.execute();
    }

    private class FetchFoldersTask extends AsyncTask<Void, Void, List<SourceFolder>> {

        Context mContext;
        ImageSourceFoldersListener mListener;
        Exception mError;

        public FetchFoldersTask(Context context, ImageSourceFoldersListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected List<SourceFolder> doInBackground(Void... params) {

            try {
                String userId = FlickrImageSource.this.getUserId(mContext);
                // getList takes the page index before the page size, which is the reverse of the
                // order in the photo query below.
                Photosets sets = mFlickr.getPhotosetsInterface().getList(userId, mNextFolderPageIndex, PAGE_SIZE);
                List<SourceFolder> folders = new ArrayList<SourceFolder>();

                // The page count from this response sets the bound that isMoreFolders checks.
                mTotalFolderPages = sets.getPageCount();
                for (Photoset iPhotoset : sets.getPhotosets()) {
                    SourceFolder folder = new SourceFolder();
                    folder.setFolderId(iPhotoset.getId());
                    folder.setName(iPhotoset.getTitle());
                    folder.setPhotoCount(iPhotoset.getPhotoCount());

                    // Folder art comes from the set's primary photo: its thumbnail for the grid
                    // and its medium size as the full URL.
                    folder.setThumbnailUrl(iPhotoset.getPrimaryPhoto().getThumbnailUrl());
                    folder.setFullUrl(iPhotoset.getPrimaryPhoto().getMediumUrl());

                    folders.add(folder);
                }

                // The index moves on only when a listener will receive the page. With no listener
                // the page is dropped, and the next call requests the same page again.
                if(mListener != null) {
                    FlickrImageSource.this.mNextFolderPageIndex++;

                    return folders;
                }
            }
            catch (Exception ex) {
                // Any failure gives an empty list and leaves the page index unchanged. The
                // listener receives the failure as the error.
                mError = ex;
                return new ArrayList<SourceFolder>();
            }

            return new ArrayList<SourceFolder>();
        }

        @Override
        protected void onPostExecute(List<SourceFolder> sourceFolders) {
            if(mListener != null) {
                mListener.didComplete(sourceFolders, mError);
            }
        }
    }

    private class FetchImagesTask extends AsyncTask<Void, Void, List<SourceImage>> {

        Context mContext;
        SourceFolder mFolder;
        ImageSourceImagesListener mListener;
        Exception mError;

        public FetchImagesTask(Context context, SourceFolder folder, ImageSourceImagesListener listener) {
            mContext = context;
            mListener = listener;
            mFolder = folder;
        }

        @Override
        protected List<SourceImage> doInBackground(Void... params) {

            try {
                // For this call the page size comes before the page index.
                PhotoList list = FlickrImageSource.this.mFlickr.getPhotosetsInterface().getPhotos(
                    mFolder.getFolderId(),
                    PAGE_SIZE,
                    FlickrImageSource.this.mNextImagePageIndex);

                List<SourceImage> images = new ArrayList<SourceImage>();

                // The total page count bounds isMoreImages for this folder.
                mTotalImagePages = list.getPages();
                for (int index = 0; index < list.size(); index++) {
                    Photo photo = list.get(index);

                    SourceImage image = new SourceImage();
                    image.setImageId(photo.getId());
                    image.setImageSourceType(FlickrImageSource.this.getType());
                    image.setThumbnailUrl(photo.getThumbnailUrl());

                    // The full image uses the URL and pixel size of the original upload.
                    image.setFullUrl(photo.getOriginalUrl());
                    image.setFullImageWidth(photo.getOriginalWidth());
                    image.setFullImageHeight(photo.getOriginalHeight());
                    // Linking each image to its folder lets the listener match results to the
                    // folder it asked for.
                    image.setFolder(mFolder);

                    images.add(image);
                }

                if(mListener != null) {
                    FlickrImageSource.this.mNextImagePageIndex++;

                    return images;
                }
            }
            catch (Exception ex) {
                mError = ex;
                return new ArrayList<SourceImage>();
            }

            return new ArrayList<SourceImage>();
        }

        @Override
        protected void onPostExecute(List<SourceImage> sourceImages) {
            if(mListener != null) {
                mListener.didComplete(mFolder, sourceImages, mError);
            }
        }
    }

    /**
     * First step of sign-in: gets a request token and opens Flickr's authorisation page in the
     * browser.
     */
    private class AuthenticateTask extends AsyncTask<String, Void, Boolean> {

        private ImageSourceAuthenticationListener mListener;

        public AuthenticateTask(ImageSourceAuthenticationListener listener) {
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String callbackUrl = params[0];

            try {
                // The request token is stored because CompleteAuthenticationTask reads it back for
                // the access token exchange.
                OAuthToken oauthToken = mFlickr.getOAuthInterface().getRequestToken(callbackUrl);
                setAuthToken(mContext, oauthToken);

                // The authorisation page asks the user for write permission.
                URL oauthUrl = mFlickr.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, oauthToken);
                Intent oauthIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(oauthUrl.toString()));
                // NO_HISTORY drops the browser page from the back stack once the user leaves it.
                oauthIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                mContext.startActivity(oauthIntent);

                result = true;
            } catch (Exception ex) {
                // A failure in the token request, in building the URL or in starting the browser
                // returns false, which onPostExecute reports to the listener.
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean isAuthSuccess) {
            // Only failures are reported here; success is reported by completeAuthentication
            if (mListener != null && !isAuthSuccess) {
                mListener.hasAuthentication(isAuthSuccess);
            }
        }
    }

    private class CompleteAuthenticationTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The stored request token is the one the browser authorised.
                OAuthToken accessToken = mFlickr.getOAuthInterface().getAccessToken(getAuthToken(mContext), params[0]);
                // The access token overwrites the request token under the same keys. The user id
                // is stored last, and only with it does isAuthenticated return true.
                setAuthToken(mContext, accessToken);
                setUserId(mContext, accessToken.getUserId());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isAuthSuccess) {
            // The result goes to the static listener kept by authenticate, because this task holds
            // no listener of its own.
            if (sAuthListener != null) {
                sAuthListener.hasAuthentication(isAuthSuccess);
            }
        }
    }

    /**
     * commit writes synchronously; the callers here run on background threads, so the write does
     * not block the main thread.
     */
    private void setAuthToken(Context context, OAuthToken token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
        editor.putString("flickr_oauth_token", token.getOauthToken());
        editor.putString("flickr_oauth_token_secret", token.getOauthTokenSecret());
        editor.commit();
    }

    /**
     * Never returns null. Missing entries leave the token's fields null, which isAuthenticated
     * checks.
     */
    public OAuthToken getAuthToken(Context context) {
        OAuthToken token = new OAuthToken();
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        token.setOauthToken(prefs.getString("flickr_oauth_token", null));
        token.setOauthTokenSecret(prefs.getString("flickr_oauth_token_secret", null));
        return token;
    }

    public void setUserId(Context context, String userId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
        editor.putString("flickr_user_id", userId);
        editor.commit();
    }

    public String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        return prefs.getString("flickr_user_id", null);
    }
}
