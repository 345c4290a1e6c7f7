/*
 * Sets up app-wide services once per process and then acts as a shared holder. Static fields keep
 * the user's location and two store lists, so screens can hand them to each other without passing
 * them through intents. Nothing is persisted, and each value stays null until some screen sets it.
 */
package com.calriria.lifepics;

import android.app.Application;
import android.location.Location;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calriria.lifepics.model.purchases.Store;
import com.calriria.lifepics.utils.ResourceUtils;
import com.calriria.lifepics.webservices.LifePicsWebService;

import java.util.List;

/**
 * Starts the image loader and the partner session, and holds the app-wide location and store
 * lists that the cart and pickup screens share.
 */
public class MainApplication extends Application {

    /**
     * True on API 9 and newer; it is computed once, when the class loads.
     */
    public static final boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    private static Location sCurrentUserLocation;
    private static List<Store> sNearbyStores;
    private static List<Store> sSatisfyingStores;

    @Override
    public void onCreate() {
        super.onCreate();

        // Universal Image Loader must be initialized before any load through
        // ImageLoader.getInstance(), so this runs before any screen starts.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The partner ID and password are string resources, resolved by name through ResourceUtils
        // rather than through generated R constants.
        new LifePicsWebService(this).startSession(this,
                getString(ResourceUtils.getString(this, "lp_partner_id")),
                getString(ResourceUtils.getString(this, "lp_partner_password")), null);
    }

    //region Accessors

    public static Location getCurrentUserLocation() {
        return sCurrentUserLocation;
    }

    public static void setCurrentUserLocation(Location currentUserLocation) {
        sCurrentUserLocation = currentUserLocation;
    }

    public static List<Store> getNearbyStores() {
        return sNearbyStores;
    }

    public static void setNearbyStores(List<Store> nearbyStores) {
        sNearbyStores = nearbyStores;
    }

    public static List<Store> getSatisfyingStores() {
        return sSatisfyingStores;
    }

    public static void setSatisfyingStores(List<Store> satisfyingStores) {
        sSatisfyingStores = satisfyingStores;
    }

    //endregion

    /**
     * Keeps only the digits: "(555) 123-4567" gives "5551234567".
     */
    public static String getDigits(String text) {
        // The text must not be null; an input with no digits at all gives an empty result.
        return text.replaceAll("[^0-9]", "");
    }
}
