/*
 * Resolves theme attributes to resource ids and colours. A caller wraps a context in a style with
 * getThemedContext, then reads the active and inactive tints from that wrapper.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the toolbar theme gives the music controls their tints.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at; 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag makes resolveAttribute follow references; when the theme has no such
        // attribute it returns false and the method gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour: the active tint. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or the active tint when the theme has none. */
    public static int getInactiveColor(Context themed, int active) {
        return getColor(themed, android.R.attr.textColorSecondary, active);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-entry attribute array, so the colour sits at index 0; the array is recycled only
        // after the colour is read.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
