/*
 * Provides Facebook as a photo source: it opens a Facebook SDK session for login, then pages
 * through the user's albums and each album's photos, turning Graph API JSON into SourceFolder and
 * SourceImage objects passed to listeners. Each fetch works in two modes that share one cursor
 * field. With no stored next-page URL it sends an SDK Request for the first page; otherwise it
 * passes the stored URL to LifePicsWebService.retrieveNextPage. Each response updates the cursor
 * from its paging object, which isMoreFolders and isMoreImages report on. The image cursor is not
 * tied to an album, so moving to a different album needs reset set to true.
 */
package com.calriria.lifepics.model.sources;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.calriria.lifepics.listeners.ImageSourceAuthenticationListener;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.LifePicsWebService;
import com.calriria.lifepics.webservices.LifePicsWebServiceResponse;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookImageSource extends ImageSource {

  private Context mContext;
  /**
   * The app id read from resources; it is null when the resource is absent, which makes
   * isConfigured false.
   */
  private String mFacebookKey;
  /**
   * Each cursor holds the paging "next" URL from the last response, and null means the next fetch
   * starts at the first page.
   */
  private String mNextFolderUrl;
  private String mNextPageUrl;
  private ImageSourceAuthenticationListener mAuthListener;
  /**
   * Only sets the size of the first photo page; later pages follow whatever URL Facebook returns.
   */
  private static final int PAGE_SIZE = 75;

  public FacebookImageSource(Context context) {
    mContext = context;
    mFacebookKey = ResourceUtils.getFullString(mContext, "lp_facebook_app_id", null);
  }

  @Override
  public SourceType getType() {
    return SourceType.SOURCE_TYPE_FACEBOOK;
  }

  @Override
  public boolean isAuthenticated() {
    // A session that exists but has not opened counts as not authenticated.
    return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
  }

  @Override
  public void authenticate(
      final Activity activity, final ImageSourceAuthenticationListener listener) {

    // Read permissions asked at login; the album and photo queries below depend on user_photos.
    List<String> perms = new ArrayList<String>();
    perms.add("public_profile");
    perms.add("user_friends");
    perms.add("user_photos");

    // Logs a Base64 SHA-1 digest of each signing signature of the named package under the tag
    // "KeyHash:". Any failure, such as the package not being installed, is swallowed so login
    // still goes ahead.
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(
          "com.calriria.lifepics.app",
          PackageManager.GET_SIGNATURES);

      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
      }
    } catch (Exception ex) { }

    // Passing true lets the SDK show its login UI. The callback runs on session state changes, but
    // the listener hears only two outcomes: false on any exception and true once opened. Other
    // states produce no call.
    Session.openActiveSession(activity, true, perms, new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
        if (exception != null) {
          if (listener != null)
            listener.hasAuthentication(false);
        }

        else if (session.isOpened()) {
          if (listener != null)
            listener.hasAuthentication(true);
        }
      }
    });
  }

  @Override
  public boolean isConfigured() {
    return mFacebookKey != null;
  }

  @Override
  public String getName(Context context) {
    // The name is fixed text, and the context is not used.
    return "Facebook";
  }

  @Override
  public boolean isMoreFolders() {
    return mNextFolderUrl != null;
  }

  @Override
  public boolean isMoreImages() {
    return mNextPageUrl != null;
  }

  @Override
  public Drawable getIcon(Context context) {
    return context.getResources().getDrawable(
        ResourceUtils.getDrawable(context, "lp_ic_source_facebook"));
  }

  @Override
  public void fetchNextFolders(final Activity context, final boolean reset,
                               final ImageSourceFoldersListener listener) {
    // A reset clears the cursor so this call loads the first album page again.
    if (reset)
      mNextFolderUrl = null;

    if (mNextFolderUrl == null) {

      Bundle params = new Bundle();
      // Asks for the albums edge of the user with each album's id, update time, name and count,
      // plus its first photo's renditions to serve as the cover.
      params.putString("fields", "albums.fields" +
          "(id,updated_time,name,count,photos.limit(1).fields(id,images))");

      Request req = new Request(Session.getActiveSession(), "/me", params, HttpMethod.GET,
          new Request.Callback() {
            public void onCompleted(Response response) {
              try {

                // If the body has no "albums" object, the chained calls throw, and the catch below
                // reports the exception to the listener.
                JSONObject json = new JSONObject(response.getRawResponse());
                JSONArray jsonAlbums = json.optJSONObject("albums").optJSONArray("data");
                JSONObject jsonPaging = json.optJSONObject("albums").optJSONObject("paging");

                List<SourceFolder> folders = new ArrayList<SourceFolder>();
                JSONObject iAlbumJSON;
                if (jsonAlbums.length() > 0) {
                  for (int i = 0; i < jsonAlbums.length(); i++) {
                    iAlbumJSON = jsonAlbums.optJSONObject(i);
                    // An album with no photos has no cover and nothing to print, and is left out.
                    if (iAlbumJSON.optInt("count", 0) == 0) continue;
                    // The cover photo's renditions are used with the last as thumbnail and the
                    // first as full size.
                    JSONArray imagesJSON = iAlbumJSON.optJSONObject("photos").optJSONArray("data")
                                             .optJSONObject(0).optJSONArray("images");

                    SourceFolder folder = new SourceFolder();
                    folder.setFolderId(iAlbumJSON.optString("id"));
                    folder.setName(iAlbumJSON.optString("name"));
                    folder.setPhotoCount(iAlbumJSON.optInt("count", 0));
                    folder.setUpdatedDate(iAlbumJSON.optString("updated_time"));
                    folder.setThumbnailUrl(imagesJSON.optJSONObject(imagesJSON.length() - 1).optString("source"));
                    folder.setFullUrl(imagesJSON.optJSONObject(0).optString("source"));
                    folders.add(folder);
                  }
                }

                // The cursor only moves when the response carries a paging object; a page without
                // a next link ends it.
                if (jsonPaging != null)
                  mNextFolderUrl = jsonPaging.optString("next", null);
                // The list can be empty when every album on the page has no photos.
                if (listener != null) listener.didComplete(folders, null);

              } catch (Exception ex) {
                if (listener != null) listener.didComplete(null, ex);
              }
            }
          });
      req.executeAsync();
    }

    else {
      // Later pages fetch the stored URL directly. That body is the bare albums edge, so "data"
      // and "paging" are read at the top level rather than under "albums".
      LifePicsWebService wService = new LifePicsWebService(context);
      wService.retrieveNextPage(context, mNextFolderUrl,
        new LifePicsWebServiceResponse() {
          @Override
          public void resultHandler(boolean success, Object result,
                                    com.calriria.lifepics.webservices.entities.Error error,
                                    String responseMessage) {
            // Only the result body is read. If it is not a JSON string, the cast or parse throws
            // and the listener receives the exception with a null list.
            try {
              JSONObject json = new JSONObject((String) result);
              JSONArray jsonAlbums = json.optJSONArray("data");
              JSONObject jsonPaging = json.optJSONObject("paging");
              List<SourceFolder> folders = new ArrayList<SourceFolder>();
              JSONObject iAlbumJSON;

              if (jsonAlbums.length() > 0) {
                for (int i = 0; i < jsonAlbums.length(); i++) {
                  iAlbumJSON = jsonAlbums.optJSONObject(i);
                  if (iAlbumJSON.optInt("count", 0) == 0) continue;
                  JSONArray imagesJSON = iAlbumJSON.optJSONObject("photos").optJSONArray("data")
                      .optJSONObject(0).optJSONArray("images");

                  SourceFolder folder = new SourceFolder();
                  folder.setFolderId(iAlbumJSON.optString("id"));
                  folder.setName(iAlbumJSON.optString("name"));
                  folder.setPhotoCount(iAlbumJSON.optInt("count", 0));
                  folder.setUpdatedDate(iAlbumJSON.optString("updated_time"));
                  folder.setThumbnailUrl(imagesJSON.optJSONObject(imagesJSON.length() - 1).optString("source"));
                  folder.setFullUrl(imagesJSON.optJSONObject(0).optString("source"));
                  folders.add(folder);
                }
              }

              if (jsonPaging != null)
                mNextFolderUrl = jsonPaging.optString("next", null);
              if (listener != null) listener.didComplete(folders, null);

            } catch (Exception ex) {
              if (listener != null) listener.didComplete(null, ex);
            }
          }
      });
    }
  }

  @Override
  public void fetchNextImagesForFolder(final Activity context, final SourceFolder folder,
                                       final boolean reset, final ImageSourceImagesListener listener) {
    // A reset clears the photo cursor; it must be used when switching albums, because the cursor
    // left by another album would otherwise be followed.
    if (reset)
      mNextPageUrl = null;

    if (mNextPageUrl == null) {
      Bundle params = new Bundle();
      // Requests the album's photos edge with each photo's id and renditions, capped at PAGE_SIZE
      // (75) per first page.
      params.putString("fields", "photos.fields(id,images).limit(" + PAGE_SIZE + ")");

      // The Graph path is the album id itself, so the response nests photos under a "photos"
      // object.
      Request req = new Request(Session.getActiveSession(), "/" + folder.getFolderId(), params, HttpMethod.GET,
          new Request.Callback() {
            public void onCompleted(Response response) {
              try {

                JSONObject json = new JSONObject(response.getRawResponse());
                JSONArray jsonPhotos = json.optJSONObject("photos").optJSONArray("data");
                JSONObject jsonPaging = json.optJSONObject("photos").optJSONObject("paging");
                List<SourceImage> images = new ArrayList<SourceImage>();

                if (jsonPhotos.length() > 0) {
                  for (int i = 0; i < jsonPhotos.length(); i++) {
                    JSONObject iPhotoJSON = jsonPhotos.optJSONObject(i);
                    // Each photo's renditions: the last is used as the thumbnail, and the first
                    // supplies the full URL and its width and height, which optInt gives as 0 when
                    // absent.
                    JSONArray imagesJSON = iPhotoJSON.optJSONArray("images");

                    SourceImage image = new SourceImage();
                    image.setImageId(iPhotoJSON.optString("id"));
                    image.setImageSourceType(getType());
                    image.setFolder(folder);
                    image.setThumbnailUrl(imagesJSON.optJSONObject(imagesJSON.length() - 1).optString("source"));
                    image.setFullUrl(imagesJSON.optJSONObject(0).optString("source"));
                    image.setFullImageWidth(imagesJSON.optJSONObject(0).optInt("width"));
                    image.setFullImageHeight(imagesJSON.optJSONObject(0).optInt("height"));
                    images.add(image);
                  }
                }

                if (jsonPaging != null)
                  mNextPageUrl = jsonPaging.optString("next", null);
                if (listener != null) listener.didComplete(folder, images, null);

              } catch (Exception ex) {
                // Any parse failure, including a missing "photos" object, reaches the listener as
                // an error together with the folder it was for.
                if (listener != null) listener.didComplete(folder, null, ex);
              }
            }
          });
      req.executeAsync();
    }

    else {
      // Later photo pages fetch the stored URL, whose body holds "data" and "paging" at the top
      // level.
      LifePicsWebService wService = new LifePicsWebService(context);
      wService.retrieveNextPage(context, mNextPageUrl,
          new LifePicsWebServiceResponse() {
            @Override
            public void resultHandler(boolean success, Object result,
                                      com.calriria.lifepics.webservices.entities.Error error,
                                      String responseMessage) {
              try {
                JSONObject json = new JSONObject((String) result);
                JSONArray jsonPhotos = json.optJSONArray("data");
                JSONObject jsonPaging = json.optJSONObject("paging");
                List<SourceImage> images = new ArrayList<SourceImage>();

                if (jsonPhotos.length() > 0) {
                  for (int i = 0; i < jsonPhotos.length(); i++) {
                    JSONObject iPhotoJSON = jsonPhotos.optJSONObject(i);
                    JSONArray imagesJSON = iPhotoJSON.optJSONArray("images");

                    SourceImage image = new SourceImage();
                    image.setImageId(iPhotoJSON.optString("id"));
                    image.setImageSourceType(SourceType.SOURCE_TYPE_FACEBOOK);
                    image.setFolder(folder);
                    image.setThumbnailUrl(imagesJSON.optJSONObject(imagesJSON.length() - 1).optString("source"));
                    image.setFullUrl(imagesJSON.optJSONObject(0).optString("source"));
                    image.setFullImageWidth(imagesJSON.optJSONObject(0).optInt("width"));
                    image.setFullImageHeight(imagesJSON.optJSONObject(0).optInt("height"));
                    images.add(image);
                  }
                }

                // Without a paging object the cursor is left as it was; with one but no next link
                // it becomes null and isMoreImages turns false.
                if (jsonPaging != null)
                  mNextPageUrl = jsonPaging.optString("next", null);

                if (listener != null)
                  listener.didComplete(folder, images, null);

              } catch (Exception ex) {
                if (listener != null) listener.didComplete(folder, null, ex);
              }
            }
          });
    }
  }
}
