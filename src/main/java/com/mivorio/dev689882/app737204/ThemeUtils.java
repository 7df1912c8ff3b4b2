/*
 * Reads colours from Android themes and mixes them for the player controls. Most lookups go
 * through color, which pulls one attribute into a TypedArray with a fallback. getThemeStyle builds
 * a copy of the context's theme with an overlay applied, so overlay colours can be read without
 * changing the context's own theme. getContrastColor and getDimmedColor work on plain ARGB ints
 * and need no theme.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the player controls, taken from the toolbar's theme overlay (R.attr.toolbar_theme). */
public final class ThemeUtils {
    /** Light and dark text at the screens' 87% alpha. */
    static final int LIGHT = 0xdfffffff;
    static final int DARK = 0xdf000000;

    private ThemeUtils() {
    }

    /** The resource a theme attribute names (e.g. the toolbar's theme overlay), or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at a style gives that
        // style's resource id; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with a theme overlay applied on top. */
    public static Resources.Theme getThemeStyle(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force set to true lets the overlay's values replace values the copied theme already has.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour; LIGHT when it sets none. */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, LIGHT);
    }

    /** The colour the theme gives toolbar icons (colorControlNormal), or defaultColor. */
    public static int getToolbarColor(Resources.Theme theme, int defaultColor) {
        return color(theme, R.attr.colorControlNormal, defaultColor);
    }

    /** The colorPrimary of the context's theme under a theme overlay. */
    public static int getThemePrimaryColor(Context context, int themeResId) {
        return color(getThemeStyle(context, themeResId), R.attr.colorPrimary, Color.BLACK);
    }

    /** A colour attribute of the context's theme; 0 when it sets none. */
    public static int getAttributeColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** Text that reads on a background: DARK on a light colour, LIGHT on a dark one. */
    public static int getContrastColor(int background) {
        // Weighted brightness of the RGB channels, with alpha ignored: white gives 255 and so
        // DARK, while pure red gives 299*255/1000 = 76 and so LIGHT.
        int luma = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        return luma >= 128 ? DARK : LIGHT;
    }

    /** color halfway to background, keeping color's alpha: the controls' inactive state. */
    public static int getDimmedColor(int background, int color) {
        // Each channel is the integer mean of the two, so white over a black background gives 127
        // per channel.
        return Color.argb(Color.alpha(color), (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2, (Color.blue(color) + Color.blue(background)) / 2);
    }

    private static int color(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
