/*
 * Turns resource names into integer ids at runtime with getIdentifier, always searching the
 * application's own package. Every lookup except getId first forces the name into the "lp_" prefix
 * through getNamespacedId. Callers can therefore pass either "cart" or "lp_cart" and reach the
 * same resource. When no resource of the requested type matches, getIdentifier returns 0.
 */
package com.calriria.lifepics.utils;

import android.content.Context;

/**
 * Static class handles get requests to commonly-used resource items.
 *
 */
public class ResourceUtils {
    public static int getLayout(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "layout", context.getApplicationContext().getPackageName());
    }

    public static int getString(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "string", context.getApplicationContext().getPackageName());
    }

    /**
     * Only this method turns a lookup miss into a value: when the id is 0 it returns the given
     * default instead of calling getString.
     */
    public static String getFullString(Context context, String id, String default_string) {
        int localId = context.getResources().getIdentifier(getNamespacedId(id), "string", context.getApplicationContext().getPackageName());

        if (localId == 0) {
            return default_string;
        } else {
            return context.getString(localId);
        }
    }

    /**
     * View ids are looked up by the exact name, with no prefix, so "title" resolves the id named
     * title.
     */
    public static int getId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getApplicationContext().getPackageName());
    }

    public static int getAnimator(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "animator", context.getApplicationContext().getPackageName());
    }

    public static int getMenu(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "menu", context.getApplicationContext().getPackageName());
    }

    public static int getBoolean(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "bool", context.getApplicationContext().getPackageName());
    }

    public static int getDrawable(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "drawable", context.getApplicationContext().getPackageName());
    }

    public static int getColor(Context context, String id) {
        return context.getResources().getIdentifier(getNamespacedId(id), "color", context.getApplicationContext().getPackageName());
    }

    /**
     * For example, "ic_node" becomes "lp_ic_node", while "lp_ic_node" is returned unchanged, so
     * the prefix is never doubled.
     */
    private static String getNamespacedId(String id) {
        if (!id.startsWith("lp_")) {
            return "lp_" + id;
        }
        return id;
    }
}
