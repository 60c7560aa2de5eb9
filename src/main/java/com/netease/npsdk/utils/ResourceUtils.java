/*
 * Every lookup goes through getIdentifier with the app's package name and a resource type.
 * getIdentifier returns 0 when no resource has that name. The getters differ only in the type
 * string they pass.
 */
package com.netease.npsdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks resources up by name in the app's package, so the SDK needs no R class.
 */
public class ResourceUtils {

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** A view id. */
    public static int getResourceId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getArrayId(Context context, String name) {
        return getId(context, name, "array");
    }

    public static int getThemeId(Context context, String name) {
        // Themes are style resources, so the type is "style".
        return getId(context, name, "style");
    }

    public static String getString(Context context, String name) {
        // For a name that is not found, the id is 0, and getString(0) throws
        // Resources.NotFoundException.
        return context.getString(getId(context, name, "string"));
    }

    public static Drawable getDrawable(Context context, String name) {
        // With an id of 0, this also throws NotFoundException.
        return context.getResources().getDrawable(getDrawableId(context, name));
    }
}
