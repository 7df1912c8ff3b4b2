package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.widget.Toast;

public class Market211861 {


public void runIntent( Context context ) {
    String sublink = context.getApplicationContext().getResources().getString(R.string.Market211861_sublink);
    if (MarketLauncher.isAmazonDevice()) {
        // Support Amazon AppStore.
        String id = MarketLauncher.extractAmazonId(sublink);
        // An empty id shows a toast instead of opening a link.
        if (id.length() > 0) {
            MarketLauncher.openMarketLink(context,
                    "amzn://apps/" + id,
                    "http://www.amazon.com/gp/mas/dl/" + id);
        } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }

    } else if (MarketLauncher.isCustomStore()) {
        String link = MarketLauncher.getCustomStoreLink(context, sublink);
        // A null or empty custom link is ignored without any message.
        if (link != null && !link.equals("")) {
            MarketLauncher.openMarketLink(context, link, link);
        }

    } else {
        // Support Google Play.
        MarketLauncher.openMarketLink(context,
                "market://" + sublink,    // Market
                (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                        ? "http://play.google.com/store/apps/" + sublink
                        : sublink.startsWith("dev?")
                        ? "https://play.google.com/store/apps/" + sublink
                        : "http://play.google.com/store/" + sublink);
    }
}
}
