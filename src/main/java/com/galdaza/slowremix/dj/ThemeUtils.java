/*
 * Static helpers that read the current theme. resolveThemeResId finds the resource an attribute
 * refers to, and createThemedContext wraps a context in a given theme. The colour helpers read
 * text colours from a themed context, with 0 standing for a colour the theme does not set.
 */
package com.galdaza.slowremix.dj;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through other attributes to the final value before
        // resourceId is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of a theme attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        }
        finally {
            // The TypedArray goes back through recycle in finally, even when getColor throws.
            values.recycle();
        }
    }

    /**
     * Controls are drawn in the theme's primary text colour.
     */
    static int getControlColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * Inactive controls use the theme's secondary text colour, or the primary colour at half
     * strength when the theme has none.
     */
    static int getSecondaryControlColor(Context themedContext, int primaryColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        // The primary colour keeps its RGB and gets alpha 0x80. For example, 0xFF212121 becomes
        // 0x80212121.
        return color != 0 ? color : (primaryColor & 0x00FFFFFF) | 0x80000000;
    }
}
