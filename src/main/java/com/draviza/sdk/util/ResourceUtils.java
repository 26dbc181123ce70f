/*
 * Turns resource names into integer resource IDs at runtime and reads the app's manifest
 * meta-data. The get*Id methods ask the context's Resources to find a name under one resource type
 * in the context's own package. Styleable values are read by reflection from that package's
 * generated R$styleable class. Missing names come back as fallback values such as 0, null or
 * false, so callers must check results.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ResourceUtils {
    public static int getLayoutId(Context context, String layoutName) {
        // getIdentifier returns 0 when no resource of this name and type exists, and 0 is not a
        // valid resource ID, so check for it before inflating.
        return context.getResources().getIdentifier(
                layoutName, "layout", context.getPackageName());
    }

    public static int getStringId(Context ctx, String txtName) {
        return ctx.getResources().getIdentifier(
                txtName, "string", ctx.getPackageName());
    }

    public static int getDrawableId(Context ctx, String idName) {
        return ctx.getResources().getIdentifier(
                idName, "drawable", ctx.getPackageName());
    }

    public static int getStyleId(Context ctx, String styleName) {
        return ctx.getResources().getIdentifier(
                styleName, "style", ctx.getPackageName());
    }

    public static int getViewId(Context ctx, String idName) {
        return ctx.getResources().getIdentifier(
                idName, "id", ctx.getPackageName());
    }

    public static int getColorId(Context ctx, String colorName) {
        return ctx.getResources().getIdentifier(
                colorName, "color", ctx.getPackageName());
    }

    public static int getDimenId(Context ctx, String dimenName) {
        return ctx.getResources().getIdentifier(
                dimenName, "dimen", ctx.getPackageName());
    }

    public static int getAnimId(Context ctx, String animName) {
        return ctx.getResources().getIdentifier(
                animName, "anim", ctx.getPackageName());
    }

    public static int getArrayId(Context ctx, String arrayName) {
        return ctx.getResources().getIdentifier(
                arrayName, "array", ctx.getPackageName());
    }

    /**
     * @param styleableName attrs.xml styleable name
     */
    public static int getStyleableId(Context ctx, String styleableName) {
        // Styleables are fields of the generated R class, not entries getIdentifier can find.
        try {
            // getInt(null) reads a static int field of R$styleable, such as an attribute's index
            // in its styleable array; a missing class or field, or a field that is not an int,
            // yields 0.
            return Class.forName(ctx.getPackageName() + ".R$styleable").getField(styleableName).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param styleableName attrs.xml styleable name
     */
    public static int[] getStyleableArray(Context ctx, String styleableName) {
        // An unknown name gives null.
        try {
            // A field that is not an int[] throws ClassCastException, which the catch also turns
            // into null.
            return (int[]) Class.forName(ctx.getPackageName() + ".R$styleable").getField(styleableName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" only when the package lookup fails. A key missing from the manifest meta-data,
     * or a manifest with none, gives null.
     */
    public static String getMetaDataString(Activity activity, String key) {
        try {
            // Without GET_META_DATA, info.metaData stays null even when the manifest declares
            // meta-data.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // getString also gives null when the key holds a value that is not a string, such as a
            // number.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    public static boolean getMetaDataBoolean(Activity activity, String key) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // getBoolean gives false for a missing key or a value that is not a boolean.
            return metaData != null && metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }



}
