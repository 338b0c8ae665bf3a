/*
 * Static helpers that read colours from a theme and build themes from a single style. The colour
 * getters all go through one private helper, which looks up a single attribute and falls back to a
 * given colour when the theme has no value for it.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource the theme attribute points at, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute ends
        // at a real resource; when nothing resolves, the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the given style alone. */
    static Resources.Theme getTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Forcing the style means its values replace any that the fresh theme already holds.
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * Falls back to opaque black when the theme has no primary text colour.
     */
    static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getDisabledColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The fallback is 0, which is fully transparent, so callers can't tell an unset attribute from
     * a transparent colour.
     */
    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * Reads index 0 of a one-entry styled array; the finally block recycles the array even when
     * getColor throws.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
