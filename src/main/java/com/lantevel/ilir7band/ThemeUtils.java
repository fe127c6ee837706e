/*
 * Resolves theme attributes for drawing code: two helpers look an attribute up through the
 * context's theme and return its resource id or its raw color data, with 0 when nothing resolves.
 * Two more read the primary or secondary text color through a one-entry styled-attribute array.
 * getThemedContext wraps a context in a given theme, so the same lookups can run against a theme
 * other than the context's own.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
public class ThemeUtils {

    /**
     * @return The resource id the theme attribute points to, or 0 if it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // resolves to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The color the theme attribute holds, or 0 if it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * @return The theme's primary text color.
     */
    public static int getPrimaryColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return The theme's secondary text color, or the given color if the theme has none.
     */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
