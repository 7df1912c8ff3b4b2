/*
 * Turns a sublink into a link for the right store and opens it. isAmazonDevice and isCustomStore
 * pick the store, extractAmazonId and getCustomStoreLink rewrite the sublink into that store's
 * form, and openMarketLink starts a view intent with a fallback. installer() reads the installing
 * package through the application context on every call, so that context must exist before these
 * methods run.
 */
package com.mivorio.dev689882.app737204;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the store-link items' links (Market211861, Market211862) in the store that serves this
 * device: Amazon's on an Amazon device, the store that installed the app when that is neither
 * Google Play nor Amazon, else Google Play. A sublink is a Google Play link without its host,
 * e.g. "details?id=com.example".
 */
public final class MarketLauncher {
    private static final String PLAY_STORE = "com.android.vending";
    private static final String AMAZON_STORE = "com.amazon.venezia";

    private MarketLauncher() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Amazon's id for the app a sublink names ("android?p=<package>"), or "" when it names none. */
    public static String extractAmazonId(String sublink) {
        // For example, "details?id=com.example&hl=en" gives "android?p=com.example", while any
        // sublink without the details prefix gives "".
        if (!sublink.startsWith("details?id=")) {
            return "";
        }
        String pkg = sublink.substring("details?id=".length());
        int end = pkg.indexOf('&');
        return "android?p=" + (end < 0 ? pkg : pkg.substring(0, end));
    }

    /** True when a store other than Google Play or Amazon installed the app. */
    public static boolean isCustomStore() {
        String installer = installer();
        // An app with no recorded installer returns null here, and that counts as no custom store.
        return installer != null && !installer.equals(PLAY_STORE) && !installer.equals(AMAZON_STORE);
    }

    /** The sublink as a market:// link when the installing store takes it, else null. */
    public static String getCustomStoreLink(Context context, String sublink) {
        String link = "market://" + sublink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(installer());
        return context.getPackageManager().resolveActivity(intent, 0) != null ? link : null;
    }

    /** Opens link, or fallbackLink when no app takes link. */
    public static void openMarketLink(Context context, String link, String fallbackLink) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the view.
            context.startActivity(view(link));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(view(fallbackLink));
            } catch (ActivityNotFoundException e2) {
                // When neither link opens, the user gets a short toast instead of an exception.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static String installer() {
        Context app = MivorioApplication.getAppContext();
        return app.getPackageManager().getInstallerPackageName(app.getPackageName());
    }
}
