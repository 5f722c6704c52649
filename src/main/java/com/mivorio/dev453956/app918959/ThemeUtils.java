package com.mivorio.dev453956.app918959;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils {

    /** The activity's theme resource (its own, else the application's); 0 when not found. */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The resource a theme attribute points at, e.g. R.attr.toolbar_theme; 0 when unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The text colour attribute of a theme (overlay) resource; read it with resolveColorRes. */
    public static TypedArray resolveThemeValue(Context context, int theme) {
        return context.obtainStyledAttributes(theme, new int[] { android.R.attr.textColorPrimary });
    }

    /** The colour held by resolveThemeValue's result, -1 when none; the array is recycled. */
    public static int resolveColorRes(TypedArray values) {
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
