/*
 * Reports itself as the Google source with its name and icon, but as neither configured nor
 * authenticated and with no folders or images to page through, so the factory's list of configured
 * sources leaves it out.
 */
package com.calriria.lifepics.model.sources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.calriria.lifepics.utils.ResourceUtils;

public class GoogleImageSource extends ImageSource {

    @Override
    public SourceType getType() {
        return SourceType.SOURCE_TYPE_GOOGLE;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public String getName(Context context) {
        return "Google";
    }

    @Override
    public boolean isMoreFolders() {
        return false;
    }

    @Override
    public boolean isMoreImages() {
        return false;
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(ResourceUtils.getDrawable(context, "lp_ic_source_google"));
    }
}
