/*
 * Reads display data from the context for the screens: the theme's accent colour through a
 * styled-attribute lookup, and the app's label through the package manager.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.content.res.TypedArray;

/** The app's name and accent colour, for the screens' share texts and controls. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's colorAccent; -1 when it sets none. */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        int color = a.getColor(0, -1);
        // The TypedArray must be recycled after use, and the colour is read into an int before
        // that happens.
        a.recycle();
        return color;
    }

    /** The app's label (the manifest's). Share texts are plain, so the accent colour leaves it as is. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
