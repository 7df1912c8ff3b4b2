package com.mivorio.dev689882.app737204;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: ads are not rebuilt, so no ad is fetched or shown. It holds one
 * member for each thing the app asks of its ads, so the app runs.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Called once at application start. */
    public static void init(Context context) {
    }

    /** Fills a screen's ad layout. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    /** Refreshes the ads when a screen comes back. */
    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** Called after an interstitial has run or skipped its pending action. */
    public static void update() {
    }
}
